/*
 * Static initialization hook whose body, as shown, runs no code.
 */
package com.evderio.ebookreader;

public class EnvironmentSpecificInitializer
{
	public static void initialize()
	{
	}
}
