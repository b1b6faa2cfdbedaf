/*
 * Builds the app's navigation graph as a NavHost that starts at "home" and has one composable
 * destination per route string. Each screen gets onNavigate so it can move to other routes, and
 * secondary screens also get a back callback that pops the controller's back stack. Optional query
 * arguments default to empty strings, so a route can be reached without them.
 */
package uk.jj.shelfmark.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

/**
 * Wires the app's screens into the root NavHost, keeping clear of the scaffold's bottom bar.
 */
@Composable
fun AppRootNavHost(
    navController: NavHostController,
    pad: PaddingValues,
    onNavigate: (String) -> Unit
) {
    // Only the bottom inset of pad is applied, so top and side padding from the enclosing scaffold
    // is not used here.
    NavHost(
        navController = navController,
        startDestination = "home",
        modifier = Modifier.padding(bottom = pad.calculateBottomPadding())
    ) {
        composable("home") { HomeScreen(onNavigate) }
        // The library route reuses BookListScreen with kind "all", an empty arg, the flag set to
        // true and no back callback, unlike the "books" route, which passes false and a pop-back
        // lambda.
        composable("library") { BookListScreen("all", "", "Library", onNavigate, true, null) }

        composable(
            route = "cats?prefix={prefix}",
            arguments = listOf(
                navArgument("prefix") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            val prefix = entry.arguments?.getString("prefix") ?: ""
            // Back is offered only when a prefix is set, so plain "cats" shows no back action
            // while "cats?prefix=x" pops to the previous level.
            CategoriesScreen(
                prefix = prefix,
                go = onNavigate,
                onBack = if (prefix.isNotEmpty()) {
                    { navController.popBackStack() }
                } else null
            )
        }

        composable("more") { MoreScreen(onNavigate) }

        // kind is a required path segment while arg and title are optional queries; for example,
        // "books/author?arg=Smith" gives kind "author", arg "Smith" and title "".
        composable(
            route = "books/{kind}?arg={arg}&title={title}",
            arguments = listOf(
                navArgument("kind") { type = NavType.StringType },
                navArgument("arg") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            val kind = entry.arguments?.getString("kind") ?: "all"
            val arg = entry.arguments?.getString("arg") ?: ""
            val title = entry.arguments?.getString("title") ?: ""
            BookListScreen(kind, arg, title, onNavigate, false) { navController.popBackStack() }
        }
        // Each remaining destination pops the back stack on back, which returns to whichever route
        // opened it.
        composable("authors") { AuthorsScreen(onNavigate) { navController.popBackStack() } }
        composable("series") { SeriesScreen(onNavigate) { navController.popBackStack() } }
        composable("collections") { CollectionsScreen(onNavigate) { navController.popBackStack() } }
        composable("notes") { NotesScreen { navController.popBackStack() } }
        composable("duplicates") { DuplicatesScreen { navController.popBackStack() } }
        composable("google") { GoogleDriveScreen { navController.popBackStack() } }
        composable("settings") { SettingsScreen { navController.popBackStack() } }
        composable("stats") { StatsScreen { navController.popBackStack() } }
        composable("help") { HelpScreen { navController.popBackStack() } }
    }
}
