/*
 * Lazily skips the first count elements of a wrapped sequence. Nothing is skipped until the
 * iterator's first hasNext or next call. Chained drops are folded into one wrapper by adding the
 * counts, and a negative count is rejected at construction.
 */
package app.ui;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class DropSequence implements Sequence, DropTakeSequence {
   private final Sequence sequence;
   private final int count;

   public DropSequence(Sequence sequence, int count) {
      this.sequence = sequence;
      this.count = count;
      if (this.count < 0) {
         String message = "count must be non-negative, but was " + this.count + ".";
         throw new IllegalArgumentException(message);
      }
   }

   @Override
   public Sequence drop(int n) {
      int newCount = this.count + n;
      // For non-negative n, an int overflow makes the sum negative, so this sequence is wrapped
      // instead of merged. Example: a count of 3 with drop(2) gives a single drop of 5 over the
      // source.
      return newCount < 0 ? new DropSequence(this, n) : new DropSequence(this.sequence, newCount);
   }

   @Override
   public Iterator iterator() {
      final class DropSequenceIterator implements Iterator, KMappedMarker {
         private final Iterator iterator;
         private int remaining;

         DropSequenceIterator(DropSequence sequence) {
            this.iterator = DropSequence.this.sequence.iterator();
            this.remaining = sequence.count;
         }

         private final void dropRemaining() {
            // Stops early when the source runs out, so dropping more elements than exist yields an
            // empty iterator. After the first call, remaining is 0 and later calls do no skipping.
            while(this.remaining > 0 && this.iterator.hasNext()) {
               this.iterator.next();
               --this.remaining;
            }
         }

         @Override
         public boolean hasNext() {
            this.dropRemaining();
            return this.iterator.hasNext();
         }

         @Override
         public Object next() {
            this.dropRemaining();
            return this.iterator.next();
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
         }
      }

      return new DropSequenceIterator(this);
   }
}

/**
 * A sequence that can fold a further drop into itself.
 */
interface DropTakeSequence extends Sequence {
   Sequence drop(int n);
}
