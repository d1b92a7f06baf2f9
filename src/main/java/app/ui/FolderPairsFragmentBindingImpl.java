/*
 * Binds a layout of four views to a fragment using data binding. Views are mapped by index: 0 is
 * the root frame, 1 is the action button, 2 is the recycler view and 3 is the scroll view. Pending
 * work is tracked in dirtyFlags under a lock. Bit 2 comes from invalidateAll and makes
 * executeBindings attach the click listener. Bit 1 only marks that the fragment changed, because
 * clicks read the current fragment at click time.
 */
package app.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.folderpair.FolderPairsFragment;
import com.cylenex.megasync.R;

public class FolderPairsFragmentBindingImpl extends FolderPairsFragmentBinding implements BindingClickListener.Listener {
   private static final SparseIntArray VIEW_INDEXES = new SparseIntArray();
   private final FrameLayout frameLayout;
   private final View.OnClickListener onClickListener;
   /**
    * A nonzero value means a rebind is pending. Writes are synchronized so that executeBindings
    * can take the value and clear it in one step.
    */
   private long dirtyFlags;

   public FolderPairsFragmentBindingImpl(DataBindingComponent component, View view) {
      // VIEW_INDEXES supplies slots 2 and 3 by view id.
      this(component, view, ViewDataBinding.mapBindings(component, view, 4, null, VIEW_INDEXES));
   }

   private FolderPairsFragmentBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
      super(component, view, 0, (NestedScrollView)bindings[3], (RecyclerView)bindings[2], (Button)bindings[1]);
      this.dirtyFlags = -1L;
      this.frameLayout = (FrameLayout)bindings[0];
      this.frameLayout.setTag(null);
      this.actionButton.setTag(null);
      this.setRootTag(view);
      this.onClickListener = new BindingClickListener(this, 1);
      // Replaces the -1 set above with bit 2 only, so the first executeBindings attaches the
      // listener.
      this.invalidateAll();
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized (this) {
         if (this.dirtyFlags == 0L) {
            return false;
         }
      }

      return true;
   }

   public void invalidateAll() {
      synchronized (this) {
         this.dirtyFlags = 2L;
      }

      this.requestRebind();
   }

   @Override
   public void setFragment(FolderPairsFragment fragment) {
      this.fragment = fragment;
      synchronized (this) {
         // OR keeps bit 2 if invalidateAll has not yet been consumed.
         this.dirtyFlags |= 1L;
      }

      this.notifyPropertyChanged(5);
      super.requestRebind();
   }

   @Override
   public final void onClick(int sourceId, View view) {
      // Reads the field at click time, so a fragment set after binding is used, and a null
      // fragment ignores the click.
      FolderPairsFragment fragment = this.fragment;
      if (fragment != null) {
         fragment.launchAppLock();
      }

   }

   @Override
   protected void executeBindings() {
      long flags;
      synchronized (this) {
         // Taking and clearing the flags under the lock means a change made during binding sets
         // fresh bits for the next pass.
         flags = this.dirtyFlags;
         this.dirtyFlags = 0L;
      }

      if ((flags & 2L) != 0L) {
         this.actionButton.setOnClickListener(this.onClickListener);
      }

   }

   static {
      VIEW_INDEXES.put(R.id.recyclerView, 2);
      VIEW_INDEXES.put(R.id.scrollView, 3);
   }
}
