/*
 * STAND-IN for a fingerprint reader and the OS keystore behind it (no such device here). It keeps
 * a random device key in a file of the data folder and hands it out only when the user confirms
 * the prompt, a plain Swing dialog over the app's window with a confirm and a refuse button. Answers arrive on the AWT
 * event thread.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import com.syrenex.sys.DataFile
import java.awt.Component
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import javax.swing.UIManager

class BiometricStandIn(private val keyFile: DataFile, private val owner: () -> Component?) {
    /** Whether a prompt can be shown: there is a display. */
    fun available(): Boolean = !GraphicsEnvironment.isHeadless()

    /** Shows the prompt; [onResult] gets the device key on confirm, null on refuse. */
    fun authenticate(texts: BiometricTexts, onResult: (ByteArray?) -> Unit) {
        SwingUtilities.invokeLater {
            val confirm = UIManager.getString("OptionPane.okButtonText") ?: "OK"
            val choice = JOptionPane.showOptionDialog(
                owner(), texts.reason, texts.title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, arrayOf(confirm, texts.negativeButton), confirm,
            )
            onResult(if (choice == 0) deviceKey() else null)
        }
    }

    private fun deviceKey(): ByteArray {
        if (!keyFile.exists()) keyFile.replaceAtomically(Crypto.randomBytes(32))
        return keyFile.readBytes()
    }
}
