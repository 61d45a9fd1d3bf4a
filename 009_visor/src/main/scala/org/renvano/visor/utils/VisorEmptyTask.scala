/*
 * Defines a test task that splits into a random number of jobs, each of which exercises the GGFS
 * file system named "test" on the node where it runs. split only builds the jobs, and no reduce
 * step follows. Each job's execute drives its private helpers in a fixed script: make a uniquely
 * named work directory, then create, append to, read and delete a file, and finally leave a hidden
 * file and five more files behind. Every step prints its outcome with a ">>>" prefix, and each job
 * returns null as its result.
 */
package org.renvano.visor.utils

import java.io.File
import java.util

import org.renvano.grid._
import org.renvano.grid.ggfs.{GridGgfs, GridGgfsPath}

import scala.collection.JavaConversions._
import org.renvano.grid.resources.GridInstanceResource
import java.util.Arrays

class VisorEmptyTask extends GridTaskNoReduceSplitAdapter[String] {
    override def split(gridSize: Int, arg: String): util.Collection[_ <: GridJob] = {
        // Seeded from the clock, so the number of jobs differs from run to run.
        val rnd = new scala.util.Random(System.currentTimeMillis())

        // For gridSize 4, nextInt yields 0 to 3 and max lifts 0 to 1, giving 1 to 3 jobs. Because
        // fill evaluates its element argument anew for each slot, every slot holds a separate job
        // instance with its own injected grid.
        Iterable.fill(math.max(1, rnd.nextInt(gridSize)))(
            new GridJobAdapter {
                /** Injected grid. */
                @GridInstanceResource
                private val grid: Grid = null

                /**
                 * Deletes the given path recursively.
                 *
                 * @param fs GGFS.
                 * @param path Path to delete.
                 * @throws GridException In case of error.
                 */
                @throws(classOf[GridException])
                private def delete(fs: GridGgfs, path: GridGgfsPath) {
                    assert(fs != null)
                    assert(path != null)

                    if (fs.exists(path)) {
                        // Read before the delete so that the messages can still say file or
                        // directory once the path is gone.
                        val isFile = fs.info(path).isFile

                        try {
                            fs.delete(path, true)

                            println(">>> Deleted " + (if (isFile) "file" else "directory") + ": " + path)
                        }
                        catch {
                            // A failed delete is printed and swallowed, so the calling script
                            // carries on as if it had succeeded.
                            case e: GridException =>
                                println(">>> Failed to delete " + (if (isFile) "file" else "directory") + ": " + path)
                        }
                    }
                    else
                        println(">>> Won't delete file or directory (doesn't exist): " + path)
                }

                /**
                 * Creates given directory recursively.
                 *
                 * @param fs GGFS.
                 * @param path Directory path.
                 * @throws GridException In case of error.
                 */
                @throws(classOf[GridException])
                private def mkdirs(fs: GridGgfs, path: GridGgfsPath) {
                    try {
                        fs.mkdirs(path)

                        println(">>> Created directory: " + path)
                    }
                    catch {
                        // Failure is printed and rethrown, so execute does not go on to query and
                        // write inside the directory.
                        case e: GridException =>
                            println(">>> Failed to created directory: " + path)

                            throw e
                    }
                }

                /**
                 * Creates a file at the given path.
                 *
                 * @param fs GGFS.
                 * @param path File path.
                 * @param data Optional data to write to file.
                 * @return Path of the created file.
                 * @throws GridException If file could not be created.
                 * @throws java.io.IOException If data could not be written.
                 */
                @throws(classOf[Exception])
                private def create(fs: GridGgfs, path: GridGgfsPath, data: String): GridGgfsPath = {
                    // The returned stream must be closed; the finally block below does that on
                    // every path.
                    val out = fs.create(path, true)

                    try {
                        // Printed before any data is written, once the stream has been opened.
                        println(">>> Created file: " + path)

                        if (data != null) {
                            // getBytes uses the platform default charset; with an ASCII-compatible
                            // one, "Hello GGFS!" becomes 11 bytes.
                            out.write(data.getBytes)

                            println(">>> Wrote data to file: " + path)
                        }
                    }
                    finally {
                        // Closes the stream even when the write throws, and that exception then
                        // propagates to execute.
                        out.close()
                    }

                    path
                }

                /**
                 * Appends data to existing file.
                 *
                 * @param fs GGFS.
                 * @param path File path.
                 * @param data Data to append to file.
                 * @throws GridException If file could not be created.
                 * @throws java.io.IOException If data could not be written.
                 */
                @throws(classOf[Exception])
                private def append(fs: GridGgfs, path: GridGgfsPath, data: Array[Byte]) {
                    val out = fs.append(path, true)

                    try {
                        println(">>> Opened file: " + path)

                        // The "Appended" message below is printed only if both the write and the
                        // close completed without throwing.
                        out.write(data)
                    }
                    finally {
                        out.close()
                    }

                    println(">>> Appended data to file: " + path)
                }

                /**
                 * Reads data from file.
                 *
                 * @param fs GGFS.
                 * @param path File path.
                 * @throws GridException In case of error.
                 * @throws java.io.IOException If data could not be read.
                 */
                @throws(classOf[Exception])
                private def read(fs: GridGgfs, path: GridGgfsPath) {
                    // The buffer is sized from the file length cast to Int. After the create and
                    // append in execute, the file holds 11 + 5 = 16 bytes.
                    val data = new Array[Byte](fs.info(path).length.asInstanceOf[Int])

                    val in0 = fs.open(path)

                    try {
                        in0.read(data)
                    }
                    finally {
                        in0.close()
                    }

                    // Prints each byte as a signed decimal, so the text comes out as codes, for
                    // example [72, 101, ... 11, 12, 13, 14, 15].
                    println(">>> Read data from " + path + ": " + Arrays.toString(data))
                }

                /**
                 * Prints file or list of files under given path. If an error occurs or file
                 * does not exist, exception will be thrown.
                 *
                 * @param fs GGFS.
                 * @param path Path to information for.
                 * @throws GridException In case of error.
                 */
                @throws(classOf[GridException])
                private def list(fs: GridGgfs, path: GridGgfsPath) {
                    // Only the last name segment of each child path is printed.
                    val files = fs.listPaths(path)

                    if (files.isEmpty)
                        println(">>> No files in directory: " + path)
                    else {
                        println(">>> List of files in directory: " + path)

                        files.foreach(f => println(">>>     " + f.name))
                    }
                }

                /**
                 * Prints information for file or directory. If an error occurs or file
                 * does not exist, exception will be thrown.
                 *
                 * @param fs GGFS.
                 * @param path Path to information for.
                 * @throws GridException In case of error.
                 */
                @throws(classOf[GridException])
                private def printInfo(fs: GridGgfs, path: GridGgfsPath) {
                    // The output format depends entirely on the toString of the info object.
                    println("Information for " + path + ": " + fs.info(path))
                }

                // createTempFile really creates an empty file in the local default temporary
                // directory; it is removed at once and only its generated unique name is used here.
                private def tempName(prefix: String, suffix: String): String = {
                    val f = File.createTempFile(prefix, suffix)

                    f.delete()

                    f.getName
                }

                private def randomDirName() = "/examples/test/data/files/" + tempName("dir", "dir")

                // Names take the form aaa, then generated characters, then zzz.txt, and each call
                // produces a fresh name.
                private def randomFileName() = tempName("aaa", "zzz") + ".txt"

                override def execute(): AnyRef = {
                    // grid is filled in by resource injection before execute runs.
                    val fs = grid.ggfs("test")

                    // The unique suffix keeps parallel jobs, including jobs on the same node, out
                    // of each other's directories.
                    val workDir = new GridGgfsPath(randomDirName())

                    // Create directories.
                    mkdirs(fs, workDir)

                    printInfo(fs, workDir)

                    // Files.
                    val filePath = new GridGgfsPath(workDir, randomFileName())

                    // Create file.
                    create(fs, filePath, "Hello GGFS!")

                    // Print file info.
                    printInfo(fs, filePath)

                    // Pauses three seconds between writing the file and appending to it, so every
                    // job runs for at least that long.
                    Thread.sleep(3000)

                    // Append more data to file.
                    append(fs, filePath, Array[Byte](11, 12, 13, 14, 15))

                    printInfo(fs, filePath)

                    // Read file.
                    read(fs, filePath)

                    // Delete file.
                    delete(fs, filePath)

                    printInfo(fs, filePath)

                    // Create hidden file.
                    create(fs, new GridGgfsPath(workDir, ".hidden.dat"), "I'm hidden in shadows!")

                    // Create bunch of files in the work directory.
                    (0 until 5).foreach(idx => {
                        // Each iteration draws its own random name, so five distinct files end up
                        // beside the hidden one.
                        val nestedFile = new GridGgfsPath(workDir, randomFileName())

                        create(fs, nestedFile, "Lorem ipsum dolor sit amet")
                    })

                    // No result is returned, since the task has no reduce step to consume one.
                    null
                }
            }
        )
    }
}
