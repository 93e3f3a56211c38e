/*
 * Loads the native library OCFPCSC1 and prints whether ClassScope reports it as loaded. It asks
 * the system class loader first, and asks ClassScope's own defining loader only when the first
 * answer is false.
 */
package it.lanvilia.pa.kernel.ds.test;

import it.lanvilia.pa.digitalsignature.ds.ocf.util.ClassScope;

public class ClassScopeTest {
	public static void main(String[] args) {
		
		String libname = "OCFPCSC1";
		System.loadLibrary(libname);
		
		
		try {
			
			ClassLoader systemClassloader = ClassLoader.getSystemClassLoader();
			boolean isloaded = ClassScope.isLoaded(libname, systemClassloader);
			if(!isloaded) {
				ClassLoader classloader = ClassScope.class.getClassLoader();
				isloaded = ClassScope.isLoaded(libname, classloader);
			}
				
			System.out.println("isloaded:"+isloaded);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		

	}

}
