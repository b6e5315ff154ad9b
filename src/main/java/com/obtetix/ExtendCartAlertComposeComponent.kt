/*
 * Shows a scrollable modal dialog inside a ComposeView that lets the user pick one plan from a
 * list, then reports the choice through a callback. setContent installs startBuildingUI. That
 * function clears the manager's selection, preselects a default plan, and builds an AlertDialog
 * with a header, a description, a link to manager.selectedPlanUrl, one toggle button per plan, and
 * Add and Decline buttons. Three kinds of state are shared: the manager's selectedPlanId and
 * selectedPlanUrl, the selected flags that the code writes directly on the ExtendPlans objects,
 * and the openDialog and enabledButton states. The callback gets the chosen id on Add and null on
 * Decline or dismissal.
 */
package com.obtetix

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.obtetix.model.ExtendPlans
import java.math.BigDecimal
import java.util.Locale

/**
 * Its state fields are swapped for remembered states during composition, so they only reflect the
 * dialog after setContent or resetValues has composed.
 */
class ExtendCartAlertComposeComponent {
    /**
     * The initial false state is replaced by a remembered one on first composition; writing false
     * to it removes the dialog from the tree.
     */
    var openDialog = mutableStateOf(false)
    /**
     * Drives the Add button's enabled flag: a plan tap sets it true when it selects a plan and
     * false when it clears the selection.
     */
    var enabledButton = mutableStateOf(false)
    /**
     * The default instance is replaced by the one passed to setContent; an empty selectedPlanId
     * means no plan is chosen.
     */
    var manager: ExtendCartComposeManagement = ExtendCartComposeManagement()

    /**
     * Replaces whatever the view showed with the dialog, always opened because show is passed as
     * true.
     */
    fun setContent(composeView: ComposeView, plans: List<ExtendPlans>, myCallback: (String?) -> Unit, theManager: ExtendCartComposeManagement) {

        composeView.setContent {
            // It is assigned inside the composable lambda so it runs before startBuildingUI reads
            // manager, and again on each recomposition of this lambda.
            manager = theManager
             startBuildingUI(true, plans, myCallback)
        }

    }

    /**
     * The new content draws nothing, so this removes the dialog from the view and leaves both
     * state fields pointing at fresh states that hold true.
     */
    fun resetValues(composeView: ComposeView) {
        composeView.setContent {
            resetValue()
        }
    }

    @Composable
    private fun resetValue() {
        // Each new composition gets a new state from remember, and the field is reassigned to it.
        openDialog = remember { mutableStateOf(true) }
        enabledButton = remember { mutableStateOf(true) }
    }

    /**
     * Builds the dialog from the plans, keeping the selection in the manager and in each plan's
     * selected flag.
     */
    @Composable
    fun startBuildingUI(show: Boolean, plans: List<ExtendPlans>, myCallback: (String?) -> Unit) {
        // withStyle's block is crossinline in Compose 1.0, so strings are read from resources there
        val resources = LocalContext.current.resources

        // The FAQ text and the link icon below both use this handler to open the selected plan's
        // URL.
        val uriHandler = LocalUriHandler.current
        // Remembered, so the chosen id and every plan's selected flag are cleared and the default
        // picked below only on the first composition; a recomposition keeps a later tap or cancel.
        remember {
            manager.selectedPlanId = ""

            // With an empty list, selectedPlanUrl keeps whatever value the manager already held.
            if (plans.isNotEmpty()) {
                manager.selectedPlanUrl = "${plans.first().url}"
            }

            // The plan objects are mutated in place by the taps below, so flags from an earlier
            // use of the same objects are cleared here.
            plans.forEach {
                it.selected = false
            }
        }

        // Remembered without a key, so the list from the first composition stays on screen even if
        // later calls pass a different plans list.
        val plansData = remember {
            mutableStateOf(plans)
        }


        // Preselect the second plan when there are several, otherwise the only one
        remember {
            if (plansData.value.size > 1) {

                plansData.value[1].selected = true
                // For three plans this picks index 1, the middle one. A null id on the chosen plan
                // throws here. An empty list leaves selectedPlanId as "", so nothing is
                // preselected. The URL is not changed here, so the link still points at the first
                // plan until one is tapped.
                manager.selectedPlanId = plansData.value[1].id!!


            } else if (plansData.value.size == 1) {
                plansData.value[0].selected = true
                manager.selectedPlanId = plansData.value[0].id!!

            }
        }

        // The field is pointed at the remembered state so that code outside the composition writes
        // the same state the dialog reads.
        openDialog = remember {
            mutableStateOf(show)
        }
        // Starts enabled even when nothing is preselected; the Add handler's empty-id check then
        // makes a tap do nothing.
        enabledButton = remember {
            mutableStateOf(true)
        }


        // Only a bold "+" shown between the two logos in the header row.
        val titleString = buildAnnotatedString {
            withStyle(
                style = SpanStyle(
                    color = Color.Black,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
            ) {
                append("+")
            }
        }

        val subTitleString = buildAnnotatedString {
            //Text description
            withStyle(
                style = SpanStyle(
                    color = Color.Black,
                    fontSize = 14.sp,
                )
            ) {
                append(resources.getString(R.string.protect_your_purchase_from_drops_breaks_and_defects_with_extend))
            }
        }

        val planDetailsAndFAQ = buildAnnotatedString {
            withStyle(
                style = SpanStyle(
                    color = Color(0xFF0096FF),
                    fontSize = 14.sp,

                    )
            ) {
                append(resources.getString(R.string.plan_details_faq))
            }
        }

        val offeredByExtend = buildAnnotatedString {
            withStyle(
                style = SpanStyle(
                    color = Color.Gray,
                    fontSize = 14.sp,

                    )
            ) {
                append(resources.getString(R.string.offered_by_extend))
            }
        }

        val titlePlanCovers = buildAnnotatedString {
            withStyle(
                style = SpanStyle(
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,

                    )
            ) {
                append(resources.getString(R.string.this_plan_covers))
            }
        }


        val titlePlanCoversDetails = buildAnnotatedString {
            withStyle(
                style = SpanStyle(
                    color = Color.Black,
                   fontWeight = FontWeight.Normal,
                    fontSize = 10.sp,

                    )
            ) {
                append(resources.getString(R.string.hassle_free_replacements_at_no_additional_cost_accidental_damage_such_as_breaks_drops_and_spills_protection_from_electrical_and_mechanical_failures))
            }
        }

        // The dialog exists only while this state is true; every close path below sets it false.
        if (openDialog.value) {
            // Dismissal by back press or outside tap, both enabled in the properties, clears the
            // id and reports null, just like Decline.
            AlertDialog(
                onDismissRequest = {
                    openDialog.value = false
                    manager.selectedPlanId = ""
                    myCallback(null)

                },

                //Button layout data
                confirmButton = {
                    Column(modifier = Modifier.padding(6.dp)) {
                        // Add acts only when a plan id is set. It closes the dialog first, then
                        // passes the id to the callback.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .padding(start = 6.dp)
                                .padding(end = 6.dp),
                            enabled = enabledButton.value,
                            onClick = {

                                if (manager.selectedPlanId != "") {

                                    openDialog.value = false

                                    myCallback(manager.selectedPlanId)
                                }


                            },
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color(0xFF0096FF),
                                contentColor = Color.White
                            ),
                        ) {
                            Text(stringResource(R.string.extend_add))
                        }

                        Spacer(
                            modifier = Modifier.size(
                                width = 100.dp,
                                height = 8.dp
                            )
                        )

                        // Decline clears the id and reports null before closing. Its order differs
                        // from Add, so the callback runs while the dialog is still shown.
                        Button(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .padding(start = 6.dp)
                                .padding(end = 6.dp),
                            onClick = {

                                manager.selectedPlanId = ""
                                myCallback(null)
                                openDialog.value = false

                            },
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = Color.White,
                                contentColor = Color.Black
                            ),

                            ) {
                            Text(stringResource(R.string.extend_decline))
                        }
                    }

                },
                text = {

                    val scrollState = rememberScrollState()


                    Column(modifier = Modifier.verticalScroll(scrollState), horizontalAlignment = Alignment.CenterHorizontally) {

                        Spacer(
                            modifier = Modifier.size(
                                width = 100.dp,
                                height = 30.dp
                            )
                        )

                        // Header row, aligned to the start edge instead of the column's centre
                        // alignment.
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                                .padding(top = 0.dp)
                                .align(alignment = Alignment.Start),

                            ) {

                            Image(
                                painter = painterResource(id = R.drawable.logo_extend),
                                contentDescription = "",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .width(90.dp)
                                    .height(25.dp)
                                    .padding(top = 8.dp)
                                    .padding(end = 12.dp)
                            )

                            Text(
                                text = titleString,
                                modifier = Modifier.padding(end = 10.dp),
                                textAlign = TextAlign.Start
                            )


                            Image(
                                painter = painterResource(id = R.drawable.dark_tomo_logo_complete),
                                contentDescription = "",
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .width(130.dp)
                                    .height(25.dp).padding(top = 10.dp)
                            )


                        }

                        Text(
                            text = subTitleString,
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .align(alignment = Alignment.Start)
                        )

                        Text(
                            text = titlePlanCovers,
                            modifier = Modifier
                                .align(alignment = Alignment.Start)
                                .padding(bottom = 1.dp)
                                .padding(top = 16.dp)
                        )
                        Text(
                            text = titlePlanCoversDetails,
                            modifier = Modifier
                                .align(alignment = Alignment.Start)
                                .padding(bottom = 1.dp)
                                .padding(top = 8.dp)
                        )

                        Spacer(
                            modifier = Modifier.size(
                                width = 100.dp,
                                height = 1.dp
                            )
                        )

                        // Link row: the FAQ text and the icon open the same URL, followed by the
                        // gray label.
                        Row(
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 0.dp)
                                .padding(end = 0.dp)

                        ) {
                        // Reads selectedPlanUrl at tap time, so it follows the latest selection,
                        // or the first plan's URL after a deselect.
                        ClickableText(
                            text = planDetailsAndFAQ,
                            style = MaterialTheme.typography.body1,
                            onClick = {
                                uriHandler.openUri(manager.selectedPlanUrl)

                            },
                            modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 0.dp, bottom = 2.dp)

                        )

                            Image(
                                painter = painterResource(id = R.drawable.link_out_),
                                contentDescription = "",
                                colorFilter = ColorFilter.tint(Color(0xFF0096FF)),
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .clickable {
                                        // The icon duplicates the text's tap target so that either
                                        // one opens the page.
                                        uriHandler.openUri(manager.selectedPlanUrl)
                                    }
                                    .width(15.dp)
                                    .height(15.dp)
                                    .padding(top = 1.dp)
                            )

                            Spacer(
                                modifier = Modifier.size(
                                    width = 15.dp,
                                    height = 0.dp
                                )
                            )

                            Text(
                                text = offeredByExtend,
                                    modifier = Modifier
                                      .padding(bottom = 16.dp),
                                textAlign = TextAlign.Right
                            )


                        }


                        Divider(
                            color = Color.LightGray,
                            thickness = 1.dp,
                        )

                        Spacer(
                            modifier = Modifier.size(
                                width = 100.dp,
                                height = 12.dp
                            )
                        )

                        // The list gets 60dp of height per plan, for example 3 plans give 180dp.
                        // Each row needs 40dp for its button plus a 10dp spacer, and the column
                        // scrolls if its content is taller.
                        var listSize = plansData.value.size.dp * 60
                        var buttonHeight = 80.dp

                        Column(
                            modifier = Modifier
                                .background(color = Color.Transparent)
                                .fillMaxWidth()
                                .height(listSize)
                                .verticalScroll(rememberScrollState()),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {


                            // Rows are built from the remembered list and read plan.selected; that
                            // flag is a plain property, not Compose state.
                            plansData.value.forEach { plan ->

                                val selected = remember {
                                    // The state is remembered by position in the loop, so it
                                    // belongs to the row index and not to the plan object.
                                    mutableStateOf(false)
                                }

                                // Copies the model flag into the row state on each recomposition.
                                // A tap writes a state read in the enclosing scope, so every row
                                // recomposes and other rows pick up their cleared flags here.
                                selected.value = plan.selected


                                val extendBorderColor =
                                    if (selected.value) Color.White else Color.Black
                                val extendBackColor =
                                    if (selected.value) Color(0xFF0096FF) else Color.White
                                val extendTextColor = if (selected.value) Color.White else Color.DarkGray


                                // Example with plans A, B and C, B preselected. Tapping A flips
                                // its row state to true, clears every flag, sets A's flag, and,
                                // since the manager holds B, selects A and enables Add. Tapping A
                                // again flips it to false, clears the flags, and, since the
                                // manager now holds A, clears the id and disables Add.
                                Button(
                                    onClick = {

                                        selected.value = !selected.value

                                        plan.selected = selected.value

                                        plansData.value.forEach {
                                            // Only one plan may be flagged at a time, so every
                                            // flag is reset before the tapped plan's new value is
                                            // applied.
                                            it.selected = false
                                        }

                                        plansData.value.first { it.id == plan.id }
                                            .also { it.selected = selected.value }

                                        if (manager.selectedPlanId == "${plan.id}") {

                                            // Tapping the already chosen plan clears the choice.
                                            // The URL falls back to the first plan's, and Add is
                                            // disabled.
                                            manager.selectedPlanId = ""

                                            if (plans.isNotEmpty()) {
                                                manager.selectedPlanUrl = "${plans.first().url}"
                                            }
                                            enabledButton.value = false
                                        } else {

                                            // Selecting a plan points the link at its URL and
                                            // re-enables Add.
                                            manager.selectedPlanId = "${plan.id}"
                                            manager.selectedPlanUrl = "${plan.url}"
                                            enabledButton.value = true
                                        }

                                    },
                                    modifier = Modifier
                                        .size(
                                            width = 300.dp,
                                            height = 40.dp
                                        )
                                        .padding(start = 16.dp, end = 16.dp),
                                    border = BorderStroke(1.dp, extendBorderColor),
                                    colors = ButtonDefaults.buttonColors(
                                        backgroundColor = extendBackColor,
                                        contentColor = extendTextColor
                                    ),

                                    ) {
                                    // The label joins the formatted last two characters of the id
                                    // and the formatted price. A null id or price gives an empty
                                    // part, which leaves only " - ".
                                    Text(
                                        text = getPlanAmount(plan.id?.takeLast(2)) + " - "+ getPriceAmount(plan.price),
                                        fontWeight = if (selected.value) FontWeight.Bold else FontWeight.Normal,
                                        style = TextStyle(fontSize = 15.sp)
                                    )
                                }

                                Spacer(modifier = Modifier.size(
                                    width = 100.dp,
                                    height = 10.dp
                                ))

                            }


                        }

                        Spacer(
                            modifier = Modifier.size(
                                width = 100.dp,
                                height = 20.dp
                            )
                        )

                    }


                },
                properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),

                )
        }


    }


    // Price is given in cents; shown as dollars with a "$" prefix
     fun getPriceAmount(price: String?): String {

        // Example: "1999" becomes 19.99 and "5" becomes 0.05. prependIndent puts "$" before the
        // single line, giving "$19.99". A non-numeric string makes the BigDecimal constructor
        // throw, while null or "" gives "".
        return if(price!=null && price.isNotEmpty()){
            "${BigDecimal(price).movePointLeft(2)}".prependIndent("$")
        }else{
            ""
        }
    }


    // Spaces out and upper-cases the term code, then appends "ear"
     fun getPlanAmount(time: String?): String {

        return if(time!=null){
            // Splitting on "" also yields empty strings at both ends. So "xy" becomes " x y ",
            // then " X Y ", and after trimEnd and "ear" it reads " X Year", keeping a leading
            // space. A null input gives "".
            val uppercaseText = time.split("").joinToString(" ").uppercase(Locale.ROOT)
            "${uppercaseText.trimEnd()}ear"

        }else{
            ""
        }
    }

}
