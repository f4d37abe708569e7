/* Stand-in for the mixin library's MixinMerged, whose served form cannot be written on a declaration: which mixin merged a member. */
package org.spongepowered.asm.mixin.transformer.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.FIELD } )
public @interface MixinMerged {
	String mixin();

	int priority();

	String sessionId();
}
