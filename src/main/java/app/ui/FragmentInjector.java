package app.ui;

import androidx.fragment.app.Fragment;

import toothpick.Toothpick;

/**
 * Injects a fragment from its activity's toothpick scope (under the app scope), through the
 * fragment's __MemberInjector.
 */
public final class FragmentInjector {
    public static final FragmentInjector INSTANCE = new FragmentInjector();

    private FragmentInjector() {
    }

    public static void inject(Fragment fragment) {
        Toothpick.inject(fragment, Toothpick.openScopes(fragment.requireActivity().getApplication(), fragment.requireActivity()));
    }
}
