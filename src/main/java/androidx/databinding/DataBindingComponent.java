package androidx.databinding;

/**
 * What the data-binding compiler generates for an app whose binding adapters need no component:
 * an empty interface.
 */
public interface DataBindingComponent {
}
