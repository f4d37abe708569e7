/* Stand-in for the mod loader's marker of classes that exist in one environment only. */
package net.fabricmc.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention( RetentionPolicy.CLASS )
public @interface Environment {
	EnvType value();
}
