package jallalor.auth.access;

/** Access control executor */
public interface IAccessExecutor {

	/** Determine whether allow access */
	boolean isAccess(String role, String uri);
}
