/*
 * Supplies the acceleration screen's top-bar title and back icon, plus the option labels for
 * brief, medium and long duration and for mild, medium and aggressive intensity. Each val fits any
 * slot that takes a composable with no parameters, such as a top-bar title, a navigation icon or a
 * chip label.
 */
package com.welsario.controller.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welsario.controller.R

/**
 * Each slot content is held in one val, so every use passes the same lambda instance instead of a
 * new one. Text comes from string resources and follows the device locale.
 */
object AccelerationScreenSingletons {

    /**
     * Top-bar title slot for the acceleration screen.
     */
    internal val title: @Composable (() -> Unit) = {
        Text(stringResource(R.string.power_acceleration))
    }

    /**
     * The second argument is the icon's content description, which accessibility services read
     * aloud.
     */
    internal val backIcon: @Composable (() -> Unit) = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back))
    }

    /**
     * The three duration labels, brief, medium and long, are separate vals so that each chip keeps
     * its own stable lambda.
     */
    internal val durationBriefLabel: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_brief))
    }

    internal val durationMediumLabel: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_medium))
    }

    internal val durationLongLabel: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_long))
    }

    /**
     * The intensity labels, mild, medium and aggressive, each read a string resource when
     * composed.
     */
    internal val intensityMildLabel: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_intensity_mild))
    }

    internal val intensityMediumLabel: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_medium))
    }

    internal val intensityAggressiveLabel: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_intensity_aggressive))
    }
}
