/*
 * Holds the advice code that BCIEngineService inlines around selected methods, with one pair for
 * ordinary methods and one for constructors. The value the enter advice gets from
 * InterceptorDispatcher.onMethodBegin is handed by Byte Buddy into the exit advice's @Advice.Enter
 * parameter. The exit advice passes it back to onMethodEnd with the same id, which pairs the begin
 * and end of one call. The id is a constant bound per method through the TransformationId custom
 * mapping.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorDispatcher;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The code put around an instrumented method. It is copied into the application's class, so it
 * uses only java.* types and InterceptorDispatcher; a failure inside it is suppressed.
 */
public class InterceptorAdvice {

    /**
     * Bound to the transformation id of the instrumented method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface TransformationId {
    }

    public static class MethodAdvice {

        /**
         * With optional set, a static method gets null as invokedObject. "#t" gives the declaring
         * type's name and "#m" the method's name. AllArguments boxes primitive arguments into an
         * Object array.
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Object onEnter(@TransformationId int transformationId,
                                     @Advice.This(optional = true) Object invokedObject,
                                     @Advice.Origin("#t") String className,
                                     @Advice.Origin("#m") String methodName,
                                     @Advice.AllArguments Object[] paramValues) {
            return InterceptorDispatcher.onMethodBegin(transformationId, invokedObject, className, methodName,
                    paramValues);
        }

        /**
         * onThrowable makes the exit advice run also when the method throws, and thrownException
         * then holds the throwable; on a normal return it is null. DYNAMIC typing lets an Object
         * take any return type: primitives are boxed, and a void method gives null.
         */
        @Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
        public static void onExit(@TransformationId int transformationId,
                                  @Advice.Enter Object invocation,
                                  @Advice.This(optional = true) Object invokedObject,
                                  @Advice.Origin("#t") String className,
                                  @Advice.Origin("#m") String methodName,
                                  @Advice.AllArguments Object[] paramValues,
                                  @Advice.Thrown Throwable thrownException,
                                  @Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returnValue) {
            InterceptorDispatcher.onMethodEnd(invocation, transformationId, invokedObject, className, methodName,
                    paramValues, thrownException, returnValue);
        }
    }

    /**
     * A constructor has no invoked object before it runs, and its end is seen only when it returns.
     */
    public static class ConstructorAdvice {

        /**
         * For a constructor, "#m" gives "<init>".
         */
        @Advice.OnMethodEnter(suppress = Throwable.class)
        public static Object onEnter(@TransformationId int transformationId,
                                     @Advice.Origin("#t") String className,
                                     @Advice.Origin("#m") String methodName,
                                     @Advice.AllArguments Object[] paramValues) {
            return InterceptorDispatcher.onMethodBegin(transformationId, null, className, methodName, paramValues);
        }

        /**
         * There is no onThrowable here, so this runs only after a normal return, and the thrown
         * and return values are passed as null. By then the object exists, so This is required.
         */
        @Advice.OnMethodExit(suppress = Throwable.class)
        public static void onExit(@TransformationId int transformationId,
                                  @Advice.Enter Object invocation,
                                  @Advice.This Object invokedObject,
                                  @Advice.Origin("#t") String className,
                                  @Advice.Origin("#m") String methodName,
                                  @Advice.AllArguments Object[] paramValues) {
            InterceptorDispatcher.onMethodEnd(invocation, transformationId, invokedObject, className, methodName,
                    paramValues, null, null);
        }
    }
}
