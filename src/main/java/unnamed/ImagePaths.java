/*
 * Lists the resource paths of seven PNG images under /Always.
 */
package unnamed;

public interface ImagePaths
{
	String[] paths = {"/Always/arrow.png", "/Always/arrow_1.png", "/Always/arrow_2.png", "/Always/digit.png", "/Always/digit_2.png", "/Always/frame.png", "/Always/soft2.png"};
}
