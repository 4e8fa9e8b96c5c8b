package io.github.qualeren.simulsub

import java.io.IOException

/** 暂停时抛出 */
class PausedException : IOException("paused")
