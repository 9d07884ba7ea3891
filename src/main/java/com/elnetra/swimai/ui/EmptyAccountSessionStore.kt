/*
 * No-op session store: nothing is kept, so load always returns null.
 */
package com.elnetra.swimai.ui

import com.elnetra.swimai.network.AccountSession

object EmptyAccountSessionStore : AccountSessionStoring {
  override fun load(): AccountSession? = null
  override fun save(session: AccountSession) = Unit
  override fun clear() = Unit
}
