// Stand-in for the MoPub ads SDK logger (not served): only the log levels the app names.
package com.mopub.common.logging

object MoPubLog {
    enum class LogLevel { DEBUG, INFO, NONE }
}
