package io.github.alnotec.ABC.client.manager;

import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.commons.response.Response;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to store the response in cache
 */
public class ResponseManager {
    private static final Logger logger = Logger.getLogger(ResponseManager.class.getName());

    /**
     * Volatile, so the double-checked getManager never hands out a partly built manager.
     */
    private static volatile ResponseManager manager;

    /**
     * Capacity of each key's queue, read once; a value below 1 makes the queue constructor throw,
     * and every response is then dropped with a log line.
     */
    private final int cacheQueueSize = ClientProperties.getProperties().getCacheQueueSize();

    /**
     * Lock to prevent duplicate initialization
     */
    private final Object Lock = new Object();
    /**
     * Cache, the key is the response lockKey, the value is a queue that stores the response
     */
    private final ConcurrentHashMap<String, BlockingQueue<Response>> cache = new ConcurrentHashMap<>();

    private ResponseManager() {
    }

    /**
     * The instance of the getting response manager
     *
     * @return The instance of the getting response manager
     */
    public static ResponseManager getManager() {
        if (manager == null) {
            synchronized (ResponseManager.class) {
                if (manager == null) {
                    manager = new ResponseManager();
                }
            }
        }
        return manager;
    }

    /**
     * Get a response, the response will not be deleted
     */
    public Response peek(String key) {
        // Null before the first response under this key; a queue is never removed, so later nulls
        // mean an empty queue.
        if (!cache.containsKey(key)) {
            return null;
        }
        // Only the head is seen: a response queued behind another waits until that one is taken.
        return cache.get(key).peek();
    }

    /**
     * Get a response, the response will be deleted
     */
    public Response take(String key) {
        try {
            if (!cache.containsKey(key)) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Cache does not have corresponding key.");
                }
                return null;
            }
            // Blocks until a response is in the queue.
            return cache.get(key).take();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, e.getMessage());
            }
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Write response into the cache
     */
    public void put(Response response) {
        try {
            // Only the first response of a key takes the lock, so two first responses cannot
            // create two queues and lose one.
            if (cache.containsKey(response.getLockKey())) {
                cache.get(response.getLockKey()).put(response);
            } else {
                synchronized (Lock) {
                    if (cache.containsKey(response.getLockKey())) {
                        cache.get(response.getLockKey()).put(response);
                    } else {
                        BlockingQueue<Response> blockingQueue = new ArrayBlockingQueue<>(cacheQueueSize);
                        // Filled before it is published, so peek never sees an empty new queue.
                        blockingQueue.put(response);
                        cache.put(response.getLockKey(), blockingQueue);
                    }
                }
            }
        } catch (Exception e) {
            // The response is dropped here; its sender keeps polling for it.
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, e.getMessage());
            }
        }
    }
}
