/*
 * Two singleton strategies handle repeated fields held inside message objects, each field located
 * by the message plus a field offset. Each strategy does three things: it fetches the field's list
 * in a form that can be appended to, it freezes the list, and it merges another message's list at
 * the same offset into it. The full variant handles plain Java lists, lazy string lists and
 * protobuf lists. The lite variant casts every field to Internal.ProtobufList. Whenever a new list
 * object is built, it is put back at the same offset through UnsafeUtil so later reads see it.
 */
package androidx.datastore.preferences.protobuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class ListFieldSchema {
   /**
    * Shared instances returned by a() and b(); neither subclass has instance fields, so one of
    * each serves every message.
    */
   private static final ListFieldSchema a = new ListFieldSchemaFull();
   private static final ListFieldSchema b = new ListFieldSchemaLite();

   /**
    * Private, so the two nested subclasses are the only implementations.
    */
   private ListFieldSchema() {
   }

   static ListFieldSchema a() {
      return a;
   }

   static ListFieldSchema b() {
      return b;
   }

   // Returns the list stored at the offset, replaced by a mutable one if needed
   abstract <L> List<L> e(Object message, long offset);

   // Makes the list stored at the offset immutable
   abstract void c(Object message, long offset);

   // Appends the other message's list at the offset to the message's list
   abstract <L> void d(Object message, Object other, long offset);

   private static final class ListFieldSchemaFull extends ListFieldSchema {
      /**
       * Runtime class of an unmodifiable wrapper; isAssignableFrom matches wrappers of that class,
       * such as the one c() builds around an ArrayList.
       */
      private static final Class<?> c = Collections.unmodifiableList(Collections.emptyList()).getClass();

      private ListFieldSchemaFull() {
         super();
      }

      /**
       * Raw read with no conversion; the result may be a read-only list that c() stored there.
       */
      static <E> List<E> f(Object message, long offset) {
         return (List)UnsafeUtil.F(message, offset);
      }

      // Returns a mutable list at the offset; read-only lists are replaced by copies with room for extraCapacity more items
      private static <L> List<L> g(Object message, long offset, int extraCapacity) {
         List list = f(message, offset);
         // Any empty list is swapped for a new list of a matching kind sized extraCapacity; for
         // example, an empty lazy string list becomes a LazyStringArrayList.
         if (list.isEmpty()) {
            if (list instanceof LazyStringList) {
               list = new LazyStringArrayList(extraCapacity);
            } else if (list instanceof PrimitiveNonBoxingCollection && list instanceof Internal.ProtobufList) {
               list = ((Internal.ProtobufList)list).M(extraCapacity);
            } else {
               list = new ArrayList(extraCapacity);
            }

            UnsafeUtil.V(message, offset, list);
         } else {
            // A non-empty wrapper is copied into an ArrayList with room for size plus
            // extraCapacity; for example, 3 items with extraCapacity 10 give capacity 13.
            if (c.isAssignableFrom(list.getClass())) {
               ArrayList copy = new ArrayList(list.size() + extraCapacity);
               copy.addAll(list);
               UnsafeUtil.V(message, offset, copy);
               return copy;
            }

            if (list instanceof UnmodifiableLazyStringList) {
               LazyStringArrayList copy = new LazyStringArrayList(list.size() + extraCapacity);
               copy.addAll((UnmodifiableLazyStringList)list);
               UnsafeUtil.V(message, offset, copy);
               return copy;
            }

            if (list instanceof PrimitiveNonBoxingCollection && list instanceof Internal.ProtobufList) {
               Internal.ProtobufList protobufList = (Internal.ProtobufList)list;
               // M is called with size plus extraCapacity only when z1() is false; otherwise the
               // stored list is returned as it is.
               if (!protobufList.z1()) {
                  list = protobufList.M(list.size() + extraCapacity);
                  UnsafeUtil.V(message, offset, list);
                  return list;
               }
            }
         }

         // Non-empty lists matching none of the cases above are returned unchanged.
         return list;
      }

      @Override
      <L> List<L> e(Object message, long offset) {
         // Reserves room for ten more items whenever the list is replaced.
         return g(message, offset, 10);
      }

      @Override
      void c(Object message, long offset) {
         List list = (List)UnsafeUtil.F(message, offset);
         Object immutableList;
         // Lazy string lists are swapped for the result of Z0(), and lists already wrapped are
         // left alone.
         if (list instanceof LazyStringList) {
            immutableList = ((LazyStringList)list).Z0();
         } else if (c.isAssignableFrom(list.getClass())) {
            return;
         } else if (list instanceof PrimitiveNonBoxingCollection && list instanceof Internal.ProtobufList) {
            Internal.ProtobufList protobufList = (Internal.ProtobufList)list;
            // Protobuf primitive lists stay in place: F() runs only when z1() is true, and nothing
            // is written back.
            if (protobufList.z1()) {
               protobufList.F();
            }

            return;
         } else {
            // Other lists are wrapped, so a later e() call copies the wrapper into a new
            // ArrayList.
            immutableList = Collections.unmodifiableList(list);
         }

         UnsafeUtil.V(message, offset, immutableList);
      }

      @Override
      <E> void d(Object message, Object other, long offset) {
         List otherList = f(other, offset);
         // g sizes any new list for otherList.size() extra items, ready for the addAll below.
         List list = g(message, offset, otherList.size());
         int size = list.size();
         int otherSize = otherList.size();
         // Items are copied only when both lists are non-empty. When the message's list is empty,
         // the other message's list object itself is stored, so both messages then hold the same
         // list. When the other list is empty, the message keeps its own list.
         if (size > 0 && otherSize > 0) {
            list.addAll(otherList);
         }

         if (size > 0) {
            otherList = list;
         }

         UnsafeUtil.V(message, offset, otherList);
      }
   }

   private static final class ListFieldSchemaLite extends ListFieldSchema {
      private ListFieldSchemaLite() {
         super();
      }

      static <E> Internal.ProtobufList<E> f(Object message, long offset) {
         return (Internal.ProtobufList)UnsafeUtil.F(message, offset);
      }

      @Override
      <L> List<L> e(Object message, long offset) {
         Internal.ProtobufList list = f(message, offset);
         // When z1() is false, M gets double the size, or 10 when empty; for example, 4 items give
         // capacity 8.
         if (!list.z1()) {
            int capacity = list.size();
            if (capacity == 0) {
               capacity = 10;
            } else {
               capacity *= 2;
            }

            list = list.M(capacity);
            UnsafeUtil.V(message, offset, list);
         }

         return (List<L>)list;
      }

      @Override
      void c(Object message, long offset) {
         // Calls F() on the stored list with no checks, so every lite field must hold an
         // Internal.ProtobufList.
         f(message, offset).F();
      }

      @Override
      <E> void d(Object message, Object other, long offset) {
         Internal.ProtobufList list = f(message, offset);
         Internal.ProtobufList otherList = f(other, offset);
         int size = list.size();
         int otherSize = otherList.size();
         // Copying happens only when both lists are non-empty, after M(size + otherSize) when z1()
         // is false; for example, 3 and 2 items give capacity 5.
         if (size > 0 && otherSize > 0) {
            if (!list.z1()) {
               list = list.M(size + otherSize);
            }

            list.addAll(otherList);
         }

         // Same rule as the full variant: an empty target takes the other message's list object.
         UnsafeUtil.V(message, offset, size > 0 ? list : otherList);
      }
   }
}
