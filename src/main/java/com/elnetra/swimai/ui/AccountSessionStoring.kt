/*
 * Contract to load, save and clear a stored account session.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession

interface AccountSessionStoring {
    fun load(): AccountSession?

    fun save(session: AccountSession)

    fun clear()
}
