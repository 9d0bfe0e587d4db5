/*
 * Declares only the contract; all behavior comes from implementations.
 */
package com.syrenex

/**
 * Vault sharing between this process ([getProcess]) and [getOthers];
 * [hold] and [release] bracket its use.
 */
interface VaultSharing {
    fun getProcess(): String

    fun getOthers(): List<String>

    fun hold()

    fun release()
}
