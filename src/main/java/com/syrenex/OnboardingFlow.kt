/*
 * First-run setup, one step at a time: a name (optional), the master password typed twice, the
 * vault created off the UI thread with the default categories, then a PIN and biometrics, each set
 * up or skipped. wrapQuickUnlockAndFinish stashes the session's master key behind the chosen PIN
 * and biometric prompt, records the choices and ends the flow.
 */
package com.syrenex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.action_continue
import com.syrenex.res.app_name
import com.syrenex.res.biometric_enable_subtitle
import com.syrenex.res.cancel
import com.syrenex.res.label_master_password
import com.syrenex.res.label_name
import com.syrenex.res.label_pin
import com.syrenex.res.onboarding_biometric_body
import com.syrenex.res.onboarding_biometric_title
import com.syrenex.res.onboarding_creating
import com.syrenex.res.onboarding_name_body
import com.syrenex.res.onboarding_name_title
import com.syrenex.res.onboarding_password_body
import com.syrenex.res.onboarding_password_mismatch
import com.syrenex.res.onboarding_password_repeat
import com.syrenex.res.onboarding_password_title
import com.syrenex.res.onboarding_pin_body
import com.syrenex.res.onboarding_pin_title
import com.syrenex.res.onboarding_skip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

private enum class OnboardingStep { Name, Password, Creating, Pin, Biometric, Finishing }

@Composable
fun OnboardingFlow(onFinished: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    val quickUnlock = platform.quickUnlock
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    val pinEnabled = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val biometricEnabled = remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(OnboardingStep.Name) }

    val bioTitle = stringResource(Res.string.app_name)
    val bioEnableSubtitle = stringResource(Res.string.biometric_enable_subtitle)
    val bioNegative = stringResource(Res.string.cancel)
    val offerBiometric = quickUnlock.biometricSupported && quickUnlock.biometricAvailable()
    // The default categories are named in the app's language.
    val defaultCategories = DEFAULT_CATEGORIES.map { Category(stringResource(it.nameRes), it.colorKey, it.iconKey) }

    // Both ways out of the quick-unlock steps end the same way.
    fun finish() {
        step = OnboardingStep.Finishing
        scope.launch {
            if (pinEnabled.value || biometricEnabled.value) {
                finishQuickUnlockAfterSetup(platform, bioTitle, bioEnableSubtitle, bioNegative, bioEnableSubtitle, pinEnabled, pin, biometricEnabled, scope, onFinished, name)
            } else {
                finishQuickUnlockAfterSkip(platform, bioTitle, bioEnableSubtitle, bioNegative, bioEnableSubtitle, pinEnabled, pin, biometricEnabled, scope, onFinished, name)
            }
        }
    }
    fun afterPin() = if (offerBiometric) step = OnboardingStep.Biometric else finish()

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            when (step) {
                OnboardingStep.Name -> {
                    StepTitle(stringResource(Res.string.onboarding_name_title), stringResource(Res.string.onboarding_name_body))
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text(stringResource(Res.string.label_name)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("onboarding_name"),
                    )
                    StepButtons(continueEnabled = true, onContinue = { step = OnboardingStep.Password })
                }
                OnboardingStep.Password -> {
                    StepTitle(stringResource(Res.string.onboarding_password_title), stringResource(Res.string.onboarding_password_body))
                    val mismatch = repeat.isNotEmpty() && repeat != password.value
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text(stringResource(Res.string.label_master_password)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth().testTag("onboarding_password"),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = repeat,
                        onValueChange = { repeat = it },
                        label = { Text(stringResource(Res.string.onboarding_password_repeat)) },
                        singleLine = true,
                        isError = mismatch,
                        supportingText = if (mismatch) { { Text(stringResource(Res.string.onboarding_password_mismatch)) } } else null,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier.fillMaxWidth().testTag("onboarding_repeat"),
                    )
                    StepButtons(
                        continueEnabled = password.value.isNotEmpty() && repeat == password.value,
                        onContinue = {
                            step = OnboardingStep.Creating
                            scope.launch {
                                withContext(Dispatchers.Default) { createVaultOnFinish(repository, defaultCategories, password) }
                                password.value = ""
                                repeat = ""
                                if (quickUnlock.supported) step = OnboardingStep.Pin else finish()
                            }
                        },
                    )
                }
                OnboardingStep.Creating, OnboardingStep.Finishing -> {
                    CircularProgressIndicator()
                    if (step == OnboardingStep.Creating) {
                        Spacer(Modifier.height(16.dp))
                        Text(stringResource(Res.string.onboarding_creating))
                    }
                }
                OnboardingStep.Pin -> {
                    StepTitle(stringResource(Res.string.onboarding_pin_title), stringResource(Res.string.onboarding_pin_body))
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = { typed -> if (typed.length <= 8 && typed.all { it in '0'..'9' }) pin.value = typed },
                        label = { Text(stringResource(Res.string.label_pin)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth().testTag("onboarding_pin"),
                    )
                    StepButtons(
                        continueEnabled = pin.value.length >= 4,
                        onContinue = { pinEnabled.value = true; afterPin() },
                        onSkip = { pinEnabled.value = false; pin.value = ""; afterPin() },
                    )
                }
                OnboardingStep.Biometric -> {
                    StepTitle(stringResource(Res.string.onboarding_biometric_title), stringResource(Res.string.onboarding_biometric_body))
                    StepButtons(
                        continueEnabled = true,
                        onContinue = { biometricEnabled.value = true; finish() },
                        onSkip = { biometricEnabled.value = false; finish() },
                    )
                }
            }
        }
    }
}

@Composable
private fun StepTitle(title: String, body: String) {
    Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
    Spacer(Modifier.height(8.dp))
    Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    Spacer(Modifier.height(20.dp))
}

@Composable
private fun StepButtons(continueEnabled: Boolean, onContinue: () -> Unit, onSkip: (() -> Unit)? = null) {
    Spacer(Modifier.height(16.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        if (onSkip != null) TextButton(onClick = onSkip, modifier = Modifier.handCursor()) {
            Text(stringResource(Res.string.onboarding_skip))
        }
        Button(onClick = onContinue, enabled = continueEnabled, modifier = Modifier.handCursor()) {
            Text(stringResource(Res.string.action_continue))
        }
    }
}

/**
 * Stashes a copy of the session's master key behind [pin] where [pinEnabled], then behind the
 * biometric prompt where [biometricEnabled] (a refused prompt turns biometrics off), records the
 * choices with [name] as completed onboarding and calls [onComplete].
 */
suspend fun wrapQuickUnlockAndFinish(
    platform: Platform,
    bioTitle: String,
    bioEnableSubtitle: String,
    bioNegative: String,
    bioEnableReason: String,
    pinEnabled: MutableState<Boolean>,
    pin: MutableState<String>,
    biometricEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    onComplete: () -> Unit,
    name: MutableState<String>,
) {
    if (pinEnabled.value) {
        // A copy, because the session zeroes its own array on lock.
        val key = VaultSession.keyBytesOrNull()?.copyOf()
        if (key != null) enableQuickUnlockPin(platform, pin.value, key) else pinEnabled.value = false
    }
    pin.value = ""
    val finish: suspend () -> Unit = {
        platform.settings.completeOnboarding(name.value, pinEnabled.value, biometricEnabled.value)
        onComplete()
    }
    val key = if (biometricEnabled.value) VaultSession.keyBytesOrNull()?.copyOf() else null
    if (key == null) {
        biometricEnabled.value = false
        finish()
        return
    }
    platform.quickUnlock.promptBiometricEnable(
        BiometricTexts(bioTitle, bioEnableSubtitle, bioNegative, bioEnableReason),
        key,
        onSuccess = { scope.launch { finish() } },
        onFailure = {
            biometricEnabled.value = false
            scope.launch { finish() }
        },
    )
}
