/*
 * Collects static functions callable from Java that mostly forward one call to a JDK or Android
 * method on the object given first, returning its result unchanged and letting its exceptions pass
 * through. The calls cover character streams, CompletableFuture chaining, RGB color space transfer
 * functions, accessibility content-change timing and one-shot location requests, while one
 * function only packs its arguments into an array. No state is shared, so calls can come in any
 * order.
 */
package kotlin

import android.graphics.ColorSpace
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor
import java.util.function.BiFunction
import java.util.function.Consumer
import java.util.function.DoubleUnaryOperator
import java.util.function.Supplier
import java.util.stream.IntStream

object UByteExternalSyntheticBackport0 {
    @JvmStatic
    fun toCharStream(receiver: CharSequence): IntStream {
        // Yields UTF-16 code units, so "a😀" gives three ints, with the emoji split into two
        // surrogates.
        return receiver.chars()
    }

    @JvmStatic
    fun codePoints(receiver: CharSequence): IntStream {
        // Joins surrogate pairs, so "a😀" gives two ints.
        return receiver.codePoints()
    }

    @JvmStatic
    fun packArguments(
        colorSpaceName: String,
        primaries: FloatArray,
        whitePoint: FloatArray,
        oETF: DoubleUnaryOperator,
        eOTF: DoubleUnaryOperator,
        min: Float,
        max: Float
    ): Array<Any> {
        // Keeps the parameter order in a seven-element array, with min and max boxed.
        return arrayOf(colorSpaceName, primaries, whitePoint, oETF, eOTF, min, max)
    }

    @JvmStatic
    fun supplyAsync(supplier: Supplier<Any>): CompletableFuture<Any> {
        return CompletableFuture.supplyAsync(supplier)
    }

    @JvmStatic
    fun handle(
        receiver: CompletableFuture<Any>,
        function: BiFunction<Any, Throwable?, Any?>
    ): CompletableFuture<Any?> {
        // The function gets the result and null on success, or null and the throwable on failure,
        // and its return value completes the new future.
        return receiver.handle(function)
    }

    @JvmStatic
    fun thenAccept(receiver: CompletableFuture<Any>, consumer: Consumer<Any>): CompletableFuture<Void> {
        // The consumer runs only on normal completion.
        return receiver.thenAccept(consumer)
    }

    @JvmStatic
    fun handle(receiver: CompletionStage<Any>, function: BiFunction<Any, Throwable?, Any?>): CompletionStage<Any?> {
        return receiver.handle(function)
    }

    @JvmStatic
    fun getOetf(receiver: ColorSpace.Rgb): DoubleUnaryOperator {
        return receiver.oetf
    }

    @JvmStatic
    fun getEotf(receiver: ColorSpace.Rgb): DoubleUnaryOperator {
        return receiver.eotf
    }

    @JvmStatic
    fun getMinDurationBetweenContentChanges(receiver: AccessibilityNodeInfo): Duration {
        return receiver.minDurationBetweenContentChanges
    }

    @JvmStatic
    fun setMinDurationBetweenContentChanges(receiver: AccessibilityNodeInfo, duration: Duration) {
        receiver.minDurationBetweenContentChanges = duration
    }

    @JvmStatic
    fun getCurrentLocation(
        receiver: LocationManager,
        provider: String,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        locationConsumer: Consumer<Location>
    ) {
        receiver.getCurrentLocation(provider, cancellationSignal, executor, locationConsumer)
    }
}
