package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;

/** the interface to the native functions */
public class Native {

	/** loads the library */
	static {
		// System.load requires an absolute path; the backslash separator assumes Windows, and a
		// failed load leaves every native method here unusable.
		System.load(ConfigDB.getBinDir() + "\\appserver.dll");
	}

	/** returns the OS process-id of the current process */
	public static native long getCurrentProcessId();

	/** creates a new process for the given commandline (including arguments) */
	public static native int createProcess(String cmdline);
	
	/** waits for a process with the given process-id to end and returns it's exit-code */
	public static native int waitProcess(int pid);

	/** terminates a process */
	public static native void terminateProcess(int pid);

}
