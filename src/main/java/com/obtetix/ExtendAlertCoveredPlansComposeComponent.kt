/*
 * Shows an Android Compose alert dialog describing a protection plan inside a ComposeView supplied
 * by the caller. setContent installs startBuildingUI, which builds styled text from string
 * resources and shows the dialog while the shared openDialog state is true. Tapping the
 * plan-details text or its link icon opens planURL through the URI handler. Dismissing by back
 * press or outside tap clears openDialog and calls the callback with null. resetValues replaces
 * the view's content with a composable that draws nothing and only installs a fresh state set to
 * true.
 */
package com.obtetix

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.AlertDialog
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import java.math.BigDecimal
import java.util.Locale

class ExtendAlertCoveredPlansComposeComponent() {

	/**
	 * Shared dialog-visibility flag; both composables reassign this field to a remembered state
	 * object during composition, so it always points at the state of whichever content the
	 * ComposeView is currently running.
	 */
	private var openDialog = mutableStateOf(false)
	/**
	 * Each call replaces whatever the ComposeView was showing and passes true, so the dialog opens
	 * visible; the callback is stored only inside the dialog's dismiss handler.
	 */
	fun setContent(composeView:ComposeView, planURL: String, myCallback: ((String?) -> Unit)?){
		composeView.setContent {startBuildingUI(true, planURL, myCallback)}
	}
	/**
	 * Swapping in resetValue removes the dialog from composition, which discards its remembered
	 * state; a later setContent then starts again from a new remembered state.
	 */
	fun resetValues(composeView:ComposeView){
		composeView.setContent {resetValue()}
	}
	@Composable
	private fun resetValue(){
		openDialog = remember { mutableStateOf(true) }
	}
	@Composable
	fun startBuildingUI(show: Boolean, planURL: String, myCallback: ((String?) -> Unit?)?){
		// withStyle's block is crossinline in Compose 1.0, so strings are read from resources there
		val resources = LocalContext.current.resources

		// Read during composition because CompositionLocals are unavailable inside the click
		// lambdas that later use it.
		val uriHandler = LocalUriHandler.current
		// remember keeps the first value across recompositions, so show only matters the first
		// time this composable enters composition; later calls with a different show do not change
		// visibility.
		openDialog = remember { mutableStateOf(show) }

		val titleString = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color.Black,fontSize = 26.sp,fontWeight = FontWeight.Bold ))
			{
				append("+")
			}
		}
		val subTitleString = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color.Black,fontSize = 14.sp))
			{
				append(resources.getString(R.string.sit_back_and_relax_knowing_your_furniture_is_protected_from_accidental_stains_and_damage))
			}
		}
		val planDetailsAndFAQ = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color(0xFF64B5F6),fontSize = 14.sp,textDecoration = TextDecoration.None))
			{
				append(resources.getString(R.string.plan_details_faq))
			}}
		val offeredByExtend = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color.Black,fontSize = 14.sp))
			{
				append("")
			}}
		val titlePlanCovers = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color.Black,fontSize = 16.sp,fontWeight = FontWeight.Bold))
			{
				append(resources.getString(R.string.this_plan_covers))
			}}
		val titlePlanCoversDetails = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color.Black,fontSize = 10.sp,fontWeight = FontWeight.Normal))
			{
				append(resources.getString(R.string.professional_in_home_service_accidental_damage_such_as_rips_and_tears_stains_from_food_drink_and_bodily_fluids))
			}}
		val titleWhyChooseExtend = buildAnnotatedString {
			withStyle(style = SpanStyle(color = Color.Black,fontSize = 16.sp,fontWeight = FontWeight.Bold))
			{
				append(resources.getString(R.string.why_choose_extend))
			}}
		val titleWhyChooseExtendSimpleClaim = buildAnnotatedString {
			withStyle(style = SpanStyle(Color.Black,fontSize = 12.sp,fontWeight = FontWeight.Normal))
			{
				append(resources.getString(R.string.simple_claims_process))
			}}
		val titleWhyChooseExtendSymbol= buildAnnotatedString {
			withStyle(style = SpanStyle(color =   Color(0xFF0095FF),fontSize = 8.sp,fontWeight = FontWeight.Normal))
			{
				append("$")
			}}
		val titleWhyChooseExtendPrice = buildAnnotatedString {
			withStyle(style = SpanStyle(color =   Color(0xFF0095FF),fontSize = 18.sp,fontWeight = FontWeight.Normal))
			{
				append("0")
			}}
		val titleWhyChooseExtendNoDeductibles = buildAnnotatedString {
			withStyle(style = SpanStyle(color =  Color.Black,fontSize = 12.sp,fontWeight = FontWeight.Normal))
			{
				append(resources.getString(R.string.no_deductibles))
			}}

		//Add buttonConfirm
		val buttonConfirm = @Composable{
			Text(text = ""
				,modifier = Modifier.padding(bottom=10.dp),style = TextStyle(letterSpacing = 1.sp)
				, fontWeight = FontWeight.Bold,color = Color(0xFFFFFFFF),textAlign = TextAlign.Center)

		}

		// When false nothing is composed here at all, so the dialog window is removed rather than
		// hidden.
		if (openDialog.value) {

			//Edit title bar
			val titleArea =  @Composable{
				Column(horizontalAlignment = Alignment.CenterHorizontally) {
					Spacer(Modifier.size(width=100.dp,height=10.dp))

					Row(verticalAlignment = Alignment.Top,
						modifier = Modifier.padding(top =0.dp).align(Alignment.Start))
					{
						Image(painter = painterResource(R.drawable.logo_extend),
							contentDescription = "",
							contentScale = ContentScale.Fit,
							modifier = Modifier.width(90.dp).height(25.dp).padding(top =8.dp).padding(end=12.dp))
						Text(titleString, modifier= Modifier.padding(end=10.dp), textAlign = TextAlign.Start,)
						Image(painter = painterResource(R.drawable.dark_tomo_logo_complete),
							contentDescription = "",
							contentScale = ContentScale.Fit,
							modifier = Modifier.width(130.dp).height(25.dp).padding(top =10.dp))

					}

					Text(subTitleString, modifier= Modifier.padding(top =0.dp).align(Alignment.Start))

					Text(titlePlanCovers, modifier= Modifier.align(Alignment.Start).padding(bottom=1.dp).padding(top=16.dp))

					Spacer(Modifier.size(width=100.dp,height=2.dp))
					Row(verticalAlignment = Alignment.Top,
						modifier = Modifier.padding(top =0.dp).padding(start =0.dp).align(Alignment.Start))
					{
						Text(titlePlanCoversDetails, modifier= Modifier.padding(bottom=0.dp).padding(start =0.dp), textAlign = TextAlign.Left)

					}
					Spacer(Modifier.size(width=100.dp,height=0.dp))
					Row(verticalAlignment = Alignment.Top,
						modifier = Modifier.fillMaxWidth().padding(start =0.dp).padding(end=6.dp).padding(bottom=0.dp))
					{
						// The click offset ClickableText supplies is ignored, so a tap anywhere on
						// the text opens the same planURL as the icon beside it.
						ClickableText(planDetailsAndFAQ,style = MaterialTheme.typography.body1, modifier= Modifier.padding(start=0.dp, top =1.dp, end=0.dp, bottom=2.dp)
							,onClick={uriHandler.openUri(planURL)})

						// clickable comes before the size modifiers, so the tap target covers the
						// full 20 by 20 dp image including its padding.
						Image(painter = painterResource(R.drawable.link_out_),
							contentDescription = "",
							contentScale = ContentScale.Fit,
							modifier = Modifier.clickable { uriHandler.openUri(planURL) }.width(20.dp).height(20.dp).padding(start=2.dp, top =0.dp),
							colorFilter = ColorFilter.tint(Color(0xFF64B5F6)))
						Spacer(Modifier.size(width=25.dp,height=0.dp))

						Text(offeredByExtend, modifier= Modifier.padding(bottom=16.dp), textAlign = TextAlign.Right)

					}
					Divider(color= Color.LightGray, thickness = 1.dp)
					Spacer(Modifier.size(width=100.dp,height=2.dp))
					Text(titleWhyChooseExtend, modifier= Modifier.align(Alignment.Start).padding(bottom=4.dp).padding(top=8.dp))

					Row(verticalAlignment = Alignment.Top,
						modifier=Modifier.fillMaxWidth().padding(start=0.dp).padding(end=0.dp))
					{
						Image(painter = painterResource(R.drawable.icon_heart),
							contentDescription = "",
							contentScale = ContentScale.Fit,
							modifier = Modifier.width(20.dp).height(20.dp).padding(top =4.dp),
							colorFilter= ColorFilter.tint(Color(0xFF0096FF)))
						Text(titleWhyChooseExtendSimpleClaim, modifier= Modifier.padding(top=4.dp, bottom=4.dp), textAlign = TextAlign.Right)

						Spacer(Modifier.size(width=10.dp,height=0.dp))

						Text(titleWhyChooseExtendSymbol, modifier= Modifier.padding(top=6.dp, end=2.dp,bottom=10.dp),textAlign = TextAlign.Right)

						Text(titleWhyChooseExtendPrice, modifier= Modifier.padding(end=0.dp, bottom=4.dp), textAlign = TextAlign.Right)

						Text(titleWhyChooseExtendNoDeductibles, modifier= Modifier.padding(start=4.dp,top=3.dp, bottom=4.dp), textAlign = TextAlign.Right)

					}
				}
			}

			// requiredHeight forces 300 dp even if the parent offers other constraints. Both
			// DialogProperties flags route back presses and outside taps to onDismissRequest,
			// which sets the state false (removing the dialog on the next recomposition) and then
			// reports null to the callback.
			AlertDialog(
				onDismissRequest = {
					openDialog.value = false
					myCallback?.let { it(null) }
				},
				text =titleArea,
				confirmButton =	 buttonConfirm,
				modifier = Modifier.requiredHeight(300.dp),
				properties = DialogProperties(
					dismissOnBackPress = true,
					dismissOnClickOutside = true
				)
			)
		}
	}
	/**
	 * Treats the input as an amount in hundredths: "1999" becomes BigDecimal 1999,
	 * movePointLeft(2) gives 19.99, and prependIndent adds "$" to the single line, giving
	 * "$19.99". Null or empty input returns an empty string; non-numeric text makes the BigDecimal
	 * constructor throw NumberFormatException.
	 */
	private fun getPriceAmount(price: String?): String? {
		return if (price != null && price.isNotEmpty()) BigDecimal(price).movePointLeft(2).toString().prependIndent("$") else ""
	}
	/**
	 * Null returns an empty string; otherwise splitting on the empty delimiter and joining with
	 * spaces puts a space between every character before uppercasing with Locale.ROOT, which
	 * avoids locale-specific case rules, and trimEnd strips trailing spaces before the suffix is
	 * appended.
	 */
	private fun getPlanAmount(time: String?): String? {
		return if (time != null) {
			time.split("").joinToString(" ").uppercase(Locale.ROOT).trimEnd() + "ear"
		} else ""
	}
}
