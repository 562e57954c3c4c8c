/*
 * Runs shell commands by starting an su or sh process, writing each command as a line to its
 * standard input followed by exit, and collecting the output and the exit code. Standard error is
 * read on a separate thread while standard output is read on the calling thread. The error thread
 * is joined before waitFor, so both texts are complete when the exit code is taken.
 */
package com.evletix.life.tpsl_sdk.utils

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader

object ShellUtils {
    private const val COMMAND_SU = "su"
    private const val COMMAND_SH = "sh"
    private const val COMMAND_EXIT = "exit\n"
    private const val COMMAND_LINE_END = "\n"

    /**
     * Returns true only when an su shell runs the echo and exits with code 0; if starting su
     * throws, the result stays -1 and this returns false.
     */
    fun checkRootPermission(): Boolean = executeCommand("echo root",true, false).result == 0

    /**
     * 执行 shell 命令
     *
     * @param command         语句
     * @param isRoot          是否需要root权限执行
     * @param isNeedResultMsg 是否需要结果消息
     * @return
     * * 1、result = 0，代表执行成功;
     * * 2、result = -1，代表执行异常；
     * * 3、result > 0，代表失败（该值有可能是随语句一起返回正确信息）;
     */
    fun executeCommand(
        command: String,
        isRoot: Boolean,
        isNeedResultMsg: Boolean = false
    ): CommandResult {
        // Wraps the single command in a one-element list and delegates to the list overload.
        return executeCommand(arrayListOf(command), isRoot, isNeedResultMsg)
    }


    /**
     * 执行 shell 命令
     *
     * @param commands        命令列表 ["cd /","pm list packages"]
     * @param isRoot          是否需要root权限执行
     * @param isNeedResultMsg 是否需要结果消息
     * @return
     * * 1、result = 0，代表执行成功;
     * * 2、result = -1，代表执行异常；
     * * 3、result > 0，代表失败（该值有可能是随语句一起返回正确信息）;
     */
    fun executeCommand(
        commands: ArrayList<String>,
        isRoot: Boolean,
        isNeedResultMsg: Boolean = false
    ): CommandResult {
        // The result stays -1 when the list is empty or when any step throws before waitFor
        // returns.
        var result = -1
        if (commands.isEmpty()) return CommandResult(result)
        var process: Process? = null
        var os: DataOutputStream? = null
        var successResult: BufferedReader? = null
        var errorResult: BufferedReader? = null
        var successMsg: StringBuilder? = null
        var errorMsg: StringBuilder? = null
        try {
            // Commands are not passed as arguments; they are fed to this shell's stdin below, one
            // per line, each flushed.
            process = Runtime.getRuntime().exec(if (isRoot) COMMAND_SU else COMMAND_SH)

            os = DataOutputStream(process.outputStream)
            for (command in commands) {
                os.write(command.toByteArray())
                os.writeBytes(COMMAND_LINE_END)
                os.flush()
            }
            // exit makes the shell terminate, which closes its stdout and stderr so both readLine
            // loops reach null; without it the reads would block.
            os.writeBytes(COMMAND_EXIT)
            os.flush()
            // get command result; both streams are drained before waiting so the shell never
            // blocks on a full pipe.
            val outBuilder = StringBuilder()
            val errBuilder = StringBuilder()
            val outReader = BufferedReader(InputStreamReader(process.inputStream))
            val errReader = BufferedReader(InputStreamReader(process.errorStream))
            successResult = outReader
            errorResult = errReader
            val errThread = Thread {
                try {
                    var line = errReader.readLine()
                    while (line != null) {
                        errBuilder.append(line)
                        line = errReader.readLine()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            errThread.start()
            var lineStr = outReader.readLine()
            while (lineStr != null) {
                // Lines are appended with no separator, so multi-line output comes back joined
                // into one line.
                outBuilder.append(lineStr)
                lineStr = outReader.readLine()
            }
            // Joining first guarantees errBuilder holds all of stderr before it is handed out.
            errThread.join()
            result = process.waitFor()
            // When messages are not requested, both builders stay unassigned and the result
            // carries empty strings.
            if (isNeedResultMsg) {
                successMsg = outBuilder
                errorMsg = errBuilder
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                os?.close()
                successResult?.close()
                errorResult?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Destroying the process after closing the streams ends the shell even if an exception
            // left it running.
            process?.destroy()
        }
        return CommandResult(
            result,
            successMsg?.toString() ?: "",
            errorMsg?.toString() ?: ""
        )
    }

}
