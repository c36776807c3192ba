/*
 * A Spring bean whose methods each run under one annotated lock and return a fixed message, so a
 * caller can see which lock wrapped the call.
 */
package io.github.alnotec.ABC.example;

import io.github.alnotec.ABC.autoconfigure.annotations.ByRWLock;
import io.github.alnotec.ABC.autoconfigure.annotations.BySimpleLock;
import io.github.alnotec.ABC.autoconfigure.annotations.ByTimeoutLock;

import org.springframework.stereotype.Component;

/**
 * Methods that run under their locks, the server logs each lock taken before and released after
 */
@Component
public class AnnotatedWork {

    @BySimpleLock(lockKey = "example-annotated-simple")
    public String simple() {
        return "ran under simple lock example-annotated-simple";
    }

    /**
     * Only the time is given, so the annotation's default unit applies.
     */
    @ByTimeoutLock(lockKey = "example-annotated-timeout", time = 10)
    public String timeout() {
        return "ran under timeout lock example-annotated-timeout";
    }

    /**
     * Read and write share one key, so they are the two sides of one ReadWriteLock.
     */
    @ByRWLock(lockKey = "example-annotated-rw", readLock = true)
    public String read() {
        return "ran under read lock example-annotated-rw";
    }

    @ByRWLock(lockKey = "example-annotated-rw")
    public String write() {
        return "ran under write lock example-annotated-rw";
    }
}
