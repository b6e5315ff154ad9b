/*
 * Builds a Compose section that lets the user pick one protection plan from a horizontally
 * scrolling row of buttons and open the selected plan's coverage details. setContent stores the
 * alert view and manager, then composes startBuildingUI, which keeps the chosen plan's id and URL
 * in the shared ExtendCartComposeManagement. The coverage link reads manager.selectedPlanUrl at
 * click time and hands it to ExtendAlertCoveredPlansComposeComponent in the alert view. Button
 * labels come from two formatters that turn the plan id's last two characters and the price string
 * into display text.
 */
package com.obtetix

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScrollableTabRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obtetix.model.ExtendPlans
import java.math.BigDecimal
import java.util.Locale

class ExtendCartComposeComponent {
    /**
     * Set only inside the composition lambda in setContent, so it stays null until that content is
     * first composed; the coverage link and sendMessage do nothing while it is null.
     */
    private var composeLocalView: ComposeView? = null
    /**
     * Replaced by the manager passed to setContent, so selections are written to the caller's
     * instance rather than to this default one.
     */
    var manager: ExtendCartComposeManagement = ExtendCartComposeManagement()

    fun setContent(
        composeView: ComposeView,
        plans: List<ExtendPlans>,
        composeAlertView: ComposeView,
        theManager: ExtendCartComposeManagement
    ) {
        // The assignments run inside the content lambda, so they happen on composition rather than
        // at the moment setContent returns.
        composeView.setContent {
            composeLocalView = composeAlertView
            manager = theManager
            startBuildingUI(plans = plans)
        }
    }

    @Composable
    fun startBuildingUI(plans: List<ExtendPlans>) {
        // Runs on every composition of this function, so any earlier selection in the manager is
        // wiped before the plan row is built again.
        manager.selectedPlanId = ""
        manager.selectedPlanUrl = ""

        // Remembered on first composition, so a different plans list passed on a later
        // recomposition is not picked up.
        val plansList = remember { mutableStateOf(plans) }

        val text = stringResource(id = R.string.extend_add_accident_protection_title)
        val annotatedString = buildAnnotatedString {
            withStyle(
                style = SpanStyle(color = Color.Gray, fontSize = 13.sp, fontWeight = FontWeight.Normal)
            )
            {
                append(text)
            }
        }
        val txtTopPlans = stringResource(id = R.string.what_s_covered)
        val annotatedCoveredString = buildAnnotatedString {
            val whatsURLCovered = "https://google.com/policy"
            // Tags the covered text with an annotation, but the click handler below opens the
            // alert directly and never reads it.
            pushStringAnnotation("whatsCovered", whatsURLCovered)
            withStyle(
                style = SpanStyle(
                    color = Color(0xFF0096FF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            {
                append(txtTopPlans)
            }
        }

        Divider(
            color = Color.LightGray,
            thickness = 1.dp,
            startIndent = 0.dp
        )
        Spacer(modifier = Modifier.size(100.dp, 10.dp))
        Column(modifier = Modifier
            .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start){
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp)
                .padding(bottom = 0.dp)
                .align(Alignment.Start),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
                ClickableText(text = annotatedString, onClick = {},
                    modifier = Modifier.padding(top = 8.dp, start = 20.dp, end = 0.dp, bottom = 0.dp),
                    style = MaterialTheme.typography.body1)
                Image(
                    painter = painterResource(id = R.drawable.logo_extend),
                    contentDescription = "",
                    modifier = Modifier
                        .width(65.dp)
                        .height(22.dp)
                        .padding(start = 2.dp)
                        .padding(top = 10.dp)
                        .padding(end = 0.dp),
                    contentScale = ContentScale.Fit
                )
                ClickableText(text = annotatedCoveredString,
                    onClick = {
                        // Show the coverage details of the currently selected plan
                        composeLocalView?.let { view ->
                            ExtendAlertCoveredPlansComposeComponent()
                                .setContent(view, manager.selectedPlanUrl) { ExtendAlertCoveredPlansComposeComponent().resetValues(view) }
                        }
                    },
                    modifier = Modifier.padding(top = 10.dp, start = 8.dp, end = 10.dp, bottom = 0.dp),
                    style = MaterialTheme.typography.body2,
                    overflow = TextOverflow.Visible)
            }
            Spacer(modifier = Modifier.size(100.dp, 10.dp))

            val scrollState = rememberScrollState()
            val initialIndex = 0

            // Fewer tabs get wider edge padding, for example 2 plans give 12.dp and 3 plans give
            // 4.dp.
            val padding = if (plansList.value.count() <= 2) 12.dp else 4.dp
            Box(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp)
                .padding(bottom = 0.dp)
                .padding(start = 17.dp)
                .align(Alignment.Start),
                contentAlignment = Alignment.TopStart) {

                // Keyed on Unit, so this scroll runs once per entry into composition, not on each
                // recomposition.
                LaunchedEffect(key1 = Unit) {
                    scrollState.animateScrollTo(100)
                }

                // selectedTabIndex is fixed at 0, and selection is drawn by each button's colours
                // instead of a tab indicator.
                ScrollableTabRow(
                    selectedTabIndex = initialIndex,
                    modifier = Modifier
                        .fillMaxWidth(),
                    backgroundColor = Color.Transparent,
                    edgePadding = padding,
                    // No indicator is drawn under the selected tab
                    indicator = { tabPositions ->
                    }) {
                    // When nothing is selected, the URL falls back to the first plan so the
                    // coverage link always has a target for a non-empty list; selectedPlanId stays
                    // empty.
                    if (plansList.value.isNotEmpty() && manager.selectedPlanUrl.isEmpty()) {
                        manager.selectedPlanUrl = plansList.value[0].url.toString()
                    }

                    // isSelected is remembered by call position inside the loop, then overwritten
                    // from plan.selected each composition so the plan objects remain the source of
                    // truth.
                    plansList.value.forEach { plan ->
                        val isSelected = remember { mutableStateOf(false) }
                        isSelected.value = plan.selected
                        val selectedBoxModifier = Modifier
                            .height(40.dp)
                            .padding(start = 2.dp, end = 2.dp, bottom = 5.dp)
                            .fillMaxWidth()
                        // Toggles the tapped plan and clears every other plan, so at most one plan
                        // has selected set to true.
                        Button(onClick = {
                            isSelected.value = !isSelected.value
                            plan.selected = isSelected.value
                            plansList.value.forEach {
                                // Clearing all flags also clears the tapped plan, which is why its
                                // flag is restored from isSelected on the next line.
                                it.selected = false
                            }

                            plansList.value.first { it.id == plan.id }.selected = isSelected.value

                            when(plan.id.toString()) {
                                // A tap on the already chosen plan deselects it: if selectedPlanId
                                // is "7", tapping plan 7 clears both id and URL, while tapping
                                // plan 8 stores 8 and its URL. A null plan id is compared as the
                                // string "null".
                                manager.selectedPlanId -> {
                                    manager.selectedPlanId = ""
                                    manager.selectedPlanUrl = ""
                                }
                                else -> {
                                    manager.selectedPlanId = plan.id.toString()
                                    manager.selectedPlanUrl = plan.url.toString()
                                }
                            }
                        },
                            border = BorderStroke(
                                width = 1.dp,
                                color = Color.Black
                            ),
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = if (isSelected.value) Color(0xFF0096FF) else Color.White,
                                contentColor = if (isSelected.value) Color.White else Color.DarkGray
                            ),
                            modifier = selectedBoxModifier
                        ){
                            // The label joins term and price, for example a two-character id tail
                            // "2y" with price "1999" gives " 2 Year - $19.99", the leading space
                            // coming from getPlanAmount.
                            val medText = "${getPlanAmount(plan.id?.takeLast(2))} - ${getPriceAmount(plan.price)}"
                            val style = TextStyle(fontSize = 13.sp)
                            Text(text = medText,
                                fontWeight = if (isSelected.value) FontWeight.Bold else FontWeight.Normal,
                                style = style)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.size(100.dp, 2.dp))
        }
    }

    /**
     * A null or empty price gives an empty string, and any other non-numeric text makes the
     * BigDecimal constructor throw NumberFormatException.
     */
    private fun getPriceAmount(price: String?): String {
        return if (!price.isNullOrEmpty()) {
            val result = BigDecimal(price)
            // The price string is read in hundredths, so "1999" becomes "19.99"; prependIndent
            // then puts "$" before the single line, giving "$19.99".
            result.movePointLeft(2).toString().prependIndent("$")
        } else {
            ""
        }
    }

    /**
     * A null input gives an empty string instead of a term label.
     */
    private fun getPlanAmount(time: String?): String {
        // split("") yields the characters with an empty string at each end, so "2y" becomes " 2 y
        // " after joining; after uppercasing and trimEnd it is " 2 Y", and appending "ear" gives "
        // 2 Year".
        return if (time != null) {
            "${time.split("").joinToString(" ").uppercase(Locale.ROOT).trimEnd()}ear"
        } else {
            ""
        }
    }

    /**
     * Sends a local broadcast with the action "setup-extend-plans" using the alert view's context;
     * nothing is sent before setContent has stored that view.
     */
    private fun sendMessage() {
        val intent = Intent("setup-extend-plans")
        composeLocalView?.let {
            LocalBroadcastManager.getInstance(it.context)
                .sendBroadcast(intent)
        }
    }
}
