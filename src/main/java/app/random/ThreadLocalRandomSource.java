/*
 * Supplies the calling thread's ThreadLocalRandom as the Random source; the returned object
 * belongs to that thread and is not meant to be shared with others.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.NotNull;

import app.random.base.AbstractRandomSource;
import kotlin.jvm.internal.Intrinsics;

public final class ThreadLocalRandomSource extends AbstractRandomSource {
   @Override
   @NotNull
   public Random createRandom() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      Intrinsics.checkNotNullExpressionValue(random, "current()");
      return random;
   }
}
