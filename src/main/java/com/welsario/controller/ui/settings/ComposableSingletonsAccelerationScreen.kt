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
object ComposableSingletonsAccelerationScreenKt {

    internal val lambda_1: @Composable (() -> Unit) = {
        Text(stringResource(R.string.power_acceleration))
    }

    /**
     * The second argument is the icon's content description, which accessibility services read
     * aloud.
     */
    internal val lambda_2: @Composable (() -> Unit) = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back))
    }

    internal val lambda_3: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_brief))
    }

    internal val lambda_4: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_medium))
    }

    internal val lambda_5: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_long))
    }

    internal val lambda_6: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_intensity_mild))
    }

    internal val lambda_7: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_duration_medium))
    }

    internal val lambda_8: @Composable (() -> Unit) = {
        Text(stringResource(R.string.brake_intensity_aggressive))
    }
}
