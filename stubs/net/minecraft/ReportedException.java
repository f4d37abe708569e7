/* Stand-in for the game client's ReportedException: a runtime exception that carries the cause of a crash. */
package net.minecraft;

public class ReportedException extends RuntimeException {
	public ReportedException( final Throwable cause ) {
		super( cause );
	}
}
