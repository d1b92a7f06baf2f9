package nz.pribenia.sdk;

/**
 * Opaque wrapper around a native pointer to a std::vector&lt;long long&gt;.
 */
public class SWIGTYPE_p_std__vectorT_long_long_t {
	private transient long swigCPtr;

	protected SWIGTYPE_p_std__vectorT_long_long_t() {
		this.swigCPtr = 0;
	}

	protected SWIGTYPE_p_std__vectorT_long_long_t(long cPtr,
			@SuppressWarnings("unused") boolean futureUse) {
		this.swigCPtr = cPtr;
	}

	protected static long getCPtr(
			SWIGTYPE_p_std__vectorT_long_long_t obj) {
		// A null wrapper maps to pointer 0, the same value the no-arg constructor stores.
		return (obj == null) ? 0 : obj.swigCPtr;
	}
}
