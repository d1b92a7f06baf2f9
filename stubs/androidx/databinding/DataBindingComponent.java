// Stand-in for the data-binding runtime's DataBindingComponent (androidx.databinding), the
// component that binding classes are built with. The app declares no binding adapters, so it has
// no members; bindings are built with null.
package androidx.databinding;

public interface DataBindingComponent {
}
