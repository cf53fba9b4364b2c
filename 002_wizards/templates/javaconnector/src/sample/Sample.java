/*
 * Sample class of a project template; greet("world") returns "Hello, world".
 */
package sample;

public class Sample {

	public static String greet(String name) {
		return "Hello, " + name;
	}
}
