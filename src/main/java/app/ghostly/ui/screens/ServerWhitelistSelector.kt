package app.ghostly.ui.screens

import app.ghostly.core.model.Server

/** Selects whether a server is a whitelist server; used when building the server rows. */
internal val ServerWhitelistSelector: (Server) -> Boolean = Server::isWhitelist
