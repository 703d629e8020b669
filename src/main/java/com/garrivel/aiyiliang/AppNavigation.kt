/*
 * Builds the app's navigation graph: it picks the start route from SessionStore.isLoggedIn,
 * registers each route and turns screen callbacks into controller navigation. A shared
 * CurrentVisit value carries the outpatient visit context from MainScreen to the scalesPatient
 * list. That value is set when a visit adds a scale and cleared on scale-list entry, logout and
 * session expiry. A LaunchedEffect listens for expiry events and resets the stack to login.
 * themedNavGraph wraps the graph in the app theme for AppRoot.
 */
package com.garrivel.aiyiliang

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

/** The app's root: the navigation graph wrapped in the app theme. */
@Composable
fun AppRoot() = AppNavigation.themedNavGraph()

internal object AppNavigation {

    // Logged-in users start on patients and everyone else starts on login, based on
    // SessionStore.isLoggedIn at the time this composable runs.
    internal val navGraph: @Composable () -> Unit = {
        val controller = rememberNavController()
        val startDestination = if (
            com.garrivel.aiyiliang.data.session.SessionStore.isLoggedIn
        ) "patients" else "login"
        val navigateToLogin: () -> Unit = {
            controller.navigate("login") {
                // Popping to 0 inclusive empties the whole back stack, so Back from login cannot
                // reach screens that need a session.
                popUpTo(0) { inclusive = true }
                // Keeps a second login entry from stacking if an expiry event arrives while login
                // is already on top.
                launchSingleTop = true
            }
        }

        // 会话过期 → 跳回登录。SessionStore 推事件，这里跳转
        val ctx = androidx.compose.ui.platform.LocalContext.current
        androidx.compose.runtime.LaunchedEffect(Unit) {
            // With key Unit the collector starts once and keeps running for this composition, so
            // recompositions do not add duplicate listeners.
            com.garrivel.aiyiliang.data.session.SessionStore.sessionExpired.collect {
                // 同时清掉访视上下文
                com.garrivel.aiyiliang.data.scale.CurrentVisit.value = null
                // Uses ctx captured from LocalContext above, because composition locals cannot be
                // read inside the coroutine.
                android.widget.Toast.makeText(ctx, "登录状态已过期，请重新登录", android.widget.Toast.LENGTH_SHORT).show()
                navigateToLogin()
            }
        }

        NavHost(navController = controller, startDestination = startDestination) {
            // On success login is popped inclusive, so Back from patients leaves the app instead
            // of returning to login.
            composable("login") {
                com.garrivel.aiyiliang.ui.login.LoginScreen(
                    onLoggedIn = { controller.navigate("patients") { popUpTo("login") { inclusive = true }; launchSingleTop = true } },
                    onRegister = { controller.navigate("register") }
                )
            }
            composable("register") {
                com.garrivel.aiyiliang.ui.register.RegisterScreen(
                    onBack = { controller.popBackStack() }
                )
            }
            composable("patients") {
                // onAddScale stores the visit before navigating, because scalesPatient reads
                // CurrentVisit when it composes.
                com.garrivel.aiyiliang.ui.main.MainScreen(
                    onOpenDaily = { controller.navigate("daily") },
                    onOpenScales = { controller.navigate("scales") },
                    onOpenProfile = { controller.navigate("profile") },
                    onOpenAnswer = { scaleId -> controller.navigate("answer/$scaleId") },
                    onOpenResult = { id -> controller.navigate("resultRecord/$id") },
                    onAddScale = { ctx: com.garrivel.aiyiliang.data.scale.VisitContext ->
                        com.garrivel.aiyiliang.data.scale.CurrentVisit.value = ctx
                        controller.navigate("scalesPatient")
                    }
                )
            }
            composable("daily") {
                com.garrivel.aiyiliang.ui.daily.DailyScreen(
                    onBack = { controller.popBackStack() },
                    onOpenResult = { id -> controller.navigate("resultRecord/$id") }
                )
            }
            composable("scales") {
                com.garrivel.aiyiliang.ui.scales.ScalesScreen(
                    onBack = { controller.popBackStack() },
                    onStart = { scaleId ->
                        // 从量表入口进入时不带访视上下文
                        com.garrivel.aiyiliang.data.scale.CurrentVisit.value = null
                        controller.navigate("answer/$scaleId")
                    }
                )
            }
            // 门诊访视 → 量表清单（携带当前访视的患者姓名）
            composable("scalesPatient") {
                // patientName is null if no visit is set. onStart leaves CurrentVisit untouched,
                // unlike the plain scales route.
                com.garrivel.aiyiliang.ui.scales.ScalesScreen(
                    onBack = { controller.popBackStack() },
                    onStart = { scaleId -> controller.navigate("answer/$scaleId") },
                    patientName = com.garrivel.aiyiliang.data.scale.CurrentVisit.value?.patientName
                )
            }
            composable("profile") {
                com.garrivel.aiyiliang.ui.profile.ProfileScreen(
                    onBack = { controller.popBackStack() },
                    onLogout = {
                        // 退出 → 清访视上下文，跳回 login，栈清空
                        com.garrivel.aiyiliang.data.scale.CurrentVisit.value = null
                        navigateToLogin()
                    }
                )
            }
            composable(
                "answer/{scaleId}",
                arguments = listOf(androidx.navigation.navArgument("scaleId") { type = androidx.navigation.NavType.StringType })
            ) { entry ->
                val scaleId = entry.arguments?.getString("scaleId") ?: ""
                // A missing argument falls back to an empty scaleId rather than null.
                com.garrivel.aiyiliang.ui.answer.AnswerScreen(
                    scaleId = scaleId,
                    onBack = { controller.popBackStack() },
                    onFinished = {
                        controller.navigate("result") {
                            // Removes the finished questionnaire, so patients → answer/abc →
                            // result leaves a stack of patients, result, and Back skips the
                            // answers.
                            popUpTo("answer/$scaleId") { inclusive = true }
                        }
                    }
                )
            }
            composable("result") {
                // A null recordId separates this post-answer result from resultRecord. onDone pops
                // back to patients and keeps it on the stack.
                com.garrivel.aiyiliang.ui.answer.ResultScreen(
                    recordId = null,
                    onBack = { controller.popBackStack() },
                    onDone = { controller.popBackStack("patients", false) }
                )
            }
            // Opened from patients or daily with a record id. Done and Back both pop just this
            // entry.
            composable(
                "resultRecord/{id}",
                arguments = listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.StringType })
            ) { entry ->
                com.garrivel.aiyiliang.ui.answer.ResultScreen(
                    recordId = entry.arguments?.getString("id"),
                    onBack = { controller.popBackStack() },
                    onDone = { controller.popBackStack() }
                )
            }
        }
    }

    // Passes navGraph as the theme's content, which AppRoot invokes.
    internal val themedNavGraph: @Composable () -> Unit = {
        com.garrivel.aiyiliang.ui.theme.AiYiLiangBiaoTheme(navGraph)
    }
}
