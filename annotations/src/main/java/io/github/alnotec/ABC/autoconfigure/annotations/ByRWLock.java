package io.github.alnotec.ABC.autoconfigure.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Назначение аннотации: пометка кода который должен выполнится при залоченных ключе на чтение или запись
 * Предназначение полей аннотации:
 * - lockKey - обязательное поле, ключ блокировки
 * - readLock - используемая блокировка, true - лок на чтение, false - лок на запись
 * - tryLock - опциональное поле, чтобы указать что захват блокировки не блокирующий и неудачная попытка захвата блокировки будет обработана через skipIfFalse
 * - skipIfFalse - опциональное поле, используется только в случае tryLock = true, позволяет в случае невозможности захватить блокировку не пробросить и не вернуть ошибку в вызывающий код
 */

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ByRWLock {
    String lockKey();
    // Defaults to false, so an annotated method takes the write lock unless readLock = true is set
    // explicitly.
    boolean readLock() default false;
    boolean tryLock() default false;
    // Defaults to true, but per the description above it has an effect only when tryLock is true.
    boolean skipIfFalse() default true;
}
