package app.launcher

import java.io.Closeable
import java.io.Flushable

/**
 * Every member throws NullPointerException unconditionally, close and flush included, so no call
 * here completes normally.
 */
class DataWriter : Closeable, Flushable {
  fun process(entry: Entry): Reader {
    throw NullPointerException()
  }

  fun write(item: Item) {
    throw NullPointerException()
  }

  fun drain() {
    throw NullPointerException()
  }

  fun writeRecord(record: Record) {
    throw NullPointerException()
  }

  fun readRecord(item: Item): Entry {
    throw NullPointerException()
  }

  override fun close() {
    throw NullPointerException()
  }

  override fun flush() {
    throw NullPointerException()
  }

  /** What the writer takes and gives; no call completes, so none of them carries anything. */
  class Entry
  class Reader
  class Item
  class Record
}
