/*
 * A ProtocolException raised when the peer speaks another protocol version.
 */
package com.syrenex.sync

class OtherVersionException : ProtocolException("other protocol version")
