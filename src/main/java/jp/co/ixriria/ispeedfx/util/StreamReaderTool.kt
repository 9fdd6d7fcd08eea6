/*
 * Reads a whole input stream into a string using a pool of four reusable 256KB byte buffers, and
 * also reads raw text resources. The companion's readAllFromStream takes a ReaderItem from a
 * bounded queue, lets it do the read, then puts it back in a finally block, so at most four reads
 * run at once. ReaderItem fills its buffer until end of stream or until the buffer is full, so
 * longer input is cut at 256KB.
 */
package jp.co.ixriria.ispeedfx.util

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue

import jp.co.ixriria.ispeedfx.App

class StreamReaderTool private constructor() {

    private var queue = ArrayBlockingQueue<ReaderItem>(READER_COUNT)

    init {
        for (i in 0 until READER_COUNT) {
            queue.add(ReaderItem())
        }
    }

    companion object {

        private const val READER_COUNT = 4

        private const val DEFAULT_MAXIMUM_LENGTH = 256 * 1024   // 256KB

        private const val BUFFER_TIMEOUT = 10 * 1000    // 10sec

        @Throws(IOException::class)
        fun readAllFromStream(inputStream: InputStream): String {
            var readerItem: ReaderItem? = null
            try {
                // poll() does not wait: when all four items are in use it returns null at once, so
                // a fifth concurrent call fails with "no buffer".
                readerItem = instance.queue.poll()
            } catch (e: InterruptedException) {
            }
            if (readerItem == null) {
                throw IOException("no buffer")
            }
            try {
                return readerItem.readAllFromStream(inputStream)
            } finally {
                // Returning the item in finally keeps the pool at four even when the read throws.
                instance.queue.add(readerItem)
            }
        }

        private val instance = StreamReaderTool()

        /**
         * テキストファイルを読む
         *
         * @param resourceID resource id (R.raw.* )
         * @return ファイル文字列
         */
        fun getTextFromRawResource(resourceID: Int): String {
            val empty = ""
            var string: String = empty
            var inputStream: java.io.InputStream? = null
            var bufferedReader: java.io.BufferedReader? = null
            try {
                // Any failure while opening or reading the resource ends the process with status 1
                // instead of returning.
                inputStream = App.instance.resources.openRawResource(resourceID)
                bufferedReader = inputStream.bufferedReader()
                string = bufferedReader.readText()

                bufferedReader.close()

                inputStream.close()
            } catch (e: Exception) {
                string = empty
                System.exit(1)
            }

            return string
        }
    }

    inner class ReaderItem {
        var buffer: ByteArray = ByteArray(DEFAULT_MAXIMUM_LENGTH)

        @Throws(IOException::class)
        fun readAllFromStream(inputStream: InputStream): String {
            var length = 0
            try {
                while (length < buffer.size) {
                    val count = inputStream.read(this.buffer, length, buffer.size - length)
                    // A negative count means end of stream; the loop also stops once the buffer is
                    // full, so a 300KB stream yields only its first 262144 bytes.
                    if (count < 0) break
                    length += count
                }
            } finally {
                // The stream is always closed here, so callers must not use it afterwards.
                inputStream.close()
            }
            // Bytes are decoded with the platform default charset.
            return String(buffer, 0, length)
        }
    }
}
