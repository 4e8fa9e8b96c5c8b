/*
 * Renders a scrollable column showing the given release in an update box, with two text buttons
 * beneath it. Both buttons clear the shared `offered` state. The skip button also first records
 * this release's code in `prefs.skippedUpdate`.
 */
package io.github.qualeren.simulsub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AutoUpdateCheckContent(release: Release) {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(c.bg)
      .padding(18.dp)
      .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    UpdateBox(release)
    Row(
      Modifier
        .fillMaxWidth()
        .padding(top = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      Grow()
      TextBtn("跳过这个版本") {
        // Stored before `offered` is cleared, so both writes happen within the same click.
        prefs.skippedUpdate = release.code
        offered.value = null
      }
      // Clears `offered` without touching `prefs.skippedUpdate`.
      TextBtn("以后再说") { offered.value = null }
    }
  }
}
