/*
 * Empty abstract layer between b0_2 and z_2.
 */
package w2;

@SuppressWarnings("rawtypes")
abstract class c0_2 extends b0_2 {
	

}
