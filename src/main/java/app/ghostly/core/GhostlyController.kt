package app.ghostly.core

class GhostlyController { companion object { fun now(): Long = System.currentTimeMillis() } }
