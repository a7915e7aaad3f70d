/*
 * Declares a processing step that receives its input through a Supplier callback.
 */
package app.util;

public interface Processor {

	public interface Supplier {
		public Object get();
	}

	public Object process(Supplier supplier);
}
