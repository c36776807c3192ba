/*
 * Demonstrates the client API. It takes and releases one lock of each type through LockFactory,
 * printing each call's result, then boots a Spring context and calls the annotated methods of
 * AnnotatedWork. The direct calls come before SpringApplication.run, so they need a lock server
 * that is already listening.
 */
package io.github.alnotec.ABC.example;

import io.github.alnotec.ABC.client.aloha.Aloha;
import io.github.alnotec.ABC.client.locks.LockFactory;
import io.github.alnotec.ABC.client.locks.ReadWriteLock;
import io.github.alnotec.ABC.client.locks.ReentrantLock;
import io.github.alnotec.ABC.client.locks.SimpleLock;
import io.github.alnotec.ABC.client.locks.TimeoutLock;
import io.github.alnotec.ABC.commons.types.LockType;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Takes and releases each lock against a started server, then runs the annotated methods
 */
@SpringBootApplication
public class Example {

    public static void main(String[] args) {
        // The greeting goes out first, before any lock request.
        System.out.println("hello: " + new Aloha().sayHello());

        // Each lock object is cast to the class that matches the LockType passed in; a mismatch
        // would fail with ClassCastException.
        SimpleLock simpleLock = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "example-simple");
        System.out.println("simple lock: " + simpleLock.lock());
        System.out.println("simple unlock: " + simpleLock.unlock());

        TimeoutLock timeoutLock = (TimeoutLock) LockFactory.getLockWithKey(LockType.TimeOutLock, "example-timeout");
        System.out.println("timeout lock for 10 seconds: " + timeoutLock.lock(10, TimeUnit.SECONDS));
        System.out.println("timeout unlock: " + timeoutLock.unlock());

        ReentrantLock reentrantLock = (ReentrantLock) LockFactory.getLockWithKey(LockType.ReentrantLock, "example-reentrant");
        // The same thread locks twice and then unlocks twice, so every lock is paired with an
        // unlock.
        System.out.println("reentrant lock: " + reentrantLock.lock());
        System.out.println("reentrant lock again: " + reentrantLock.lock());
        System.out.println("reentrant unlock: " + reentrantLock.unlock());
        System.out.println("reentrant unlock again: " + reentrantLock.unlock());

        ReadWriteLock readWriteLock = (ReadWriteLock) LockFactory.getLockWithKey(LockType.ReadWriteLock, "example-rw");
        // The read and write locks come from the one ReadWriteLock for example-rw, and the read
        // lock is released before the write lock is requested.
        ReadWriteLock.ReadLock readLock = readWriteLock.readLock();
        System.out.println("read lock: " + readLock.lock());
        System.out.println("read unlock: " + readLock.unlock());
        ReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        System.out.println("write lock: " + writeLock.lock());
        System.out.println("write unlock: " + writeLock.unlock());

        // Try-with-resources closes the context once the annotated calls return, so main ends
        // after the last print.
        try (ConfigurableApplicationContext context = SpringApplication.run(Example.class, args)) {
            AnnotatedWork work = context.getBean(AnnotatedWork.class);
            System.out.println("@BySimpleLock: " + work.simple());
            System.out.println("@ByTimeoutLock: " + work.timeout());
            System.out.println("@ByRWLock(readLock = true): " + work.read());
            System.out.println("@ByRWLock: " + work.write());
        }
    }
}
