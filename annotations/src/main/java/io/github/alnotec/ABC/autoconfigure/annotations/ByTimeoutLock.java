package io.github.alnotec.ABC.autoconfigure.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Назначение аннотации: пометка кода который должен выполнится при залоченном ключе с таймаутом
 * Предназначение полей аннотации:
 * - lockKey - обязательное поле, ключ блокировки
 * - tryLock - опциональное поле, чтобы указать что захват блокировки не блокирующий и неудачная попытка захвата блокировки будет обработана через skipIfFalse
 * - skipIfFalse - опциональное поле, используется только в случае tryLock = true, позволяет в случае невозможности захватить блокировку не пробросить и не вернуть ошибку в вызывающий код
 * - time - опциональное поле, по умолчанию - одна секунда
 * - unit - опциональное поле, по умолчанию - SECONDS
 */

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ByTimeoutLock {
    String lockKey();
    boolean tryLock() default false;
    boolean skipIfFalse() default true;
    // time is read together with unit, so the default wait is 1 × SECONDS = one second; setting
    // only unit = MILLISECONDS shrinks it to one millisecond.
    long time() default 1L;
    TimeUnit unit() default TimeUnit.SECONDS;
}
