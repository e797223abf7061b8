/*
 * A Platform whose subclasses supply a non-null java.util.Random through createRandom.
 */
package app.random.base;

import java.util.Random;

import org.jetbrains.annotations.NotNull;

import app.platform.Platform;

public abstract class AbstractRandomSource implements Platform {

	@NotNull
	public abstract Random createRandom();
}
