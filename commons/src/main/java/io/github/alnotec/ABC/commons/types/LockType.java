/*
 * Names the four lock kinds a Request can carry in its lockType field.
 */
package io.github.alnotec.ABC.commons.types;

/**
 * Lock type enumeration
 */
public enum LockType {
  SimpleLock,
  TimeOutLock,
  ReentrantLock,
  ReadWriteLock;
}
