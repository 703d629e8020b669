/*
 * Runs the bundled scale engine through ScaleRuntime with the Robolectric application context and
 * checks its JSON results. It covers PHQ-9 totals and level bands, validation of missing,
 * unoffered and out-of-range answers, hiding and filling of intake questions, prefill from patient
 * context, and applying or refusing remote scale content. Every ScaleRuntime call takes and
 * returns JSON text, which obj parses so fields can be read. The phq9 definition is reset after
 * each test, so content applied in one test does not carry into the next.
 */
package com.garrivel.aiyiliang.answer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.garrivel.aiyiliang.data.scale.ScaleRuntime
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scale engine (assets/scales/engine.js + defs) run through ScaleRuntime with the app context. */
@RunWith(RobolectricTestRunner::class)
class AnswerEngineTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Parses a ScaleRuntime result, throwing if the text is not a JSON object.
     */
    private fun obj(json: String): JsonObject = JsonParser.parseString(json).asJsonObject

    /** PHQ-9 answers: the first [n] of q1..q9 set to [value]. */
    private fun phq9(n: Int, value: Int = 1) = (1..n).joinToString(",", "{", "}") { "\"q$it\":$value" }

    /**
     * The phq9 score result: the first entry of its dimensions array, which holds score, level,
     * levelIndex and ranges.
     */
    private fun total(answers: String) =
        obj(ScaleRuntime.score(app, "phq9", answers)).getAsJsonArray("dimensions")[0].asJsonObject

    /**
     * The title buildArchive reports for scale [id], which follows whichever definition texts are
     * in force.
     */
    private fun title(id: String, answers: String = "{}") = obj(ScaleRuntime.buildArchive(app, id, answers)).get("title").asString

    @After
    fun reset() {
        ScaleRuntime.resetLocalDef(app, "phq9")
    }

    @Test
    fun scoreLevelsAtTheRangeBoundaryAndValidateBlocks() {
        // phq9(4) builds {"q1":1,…,"q4":1}, so the total is 4 and still in the lowest band.
        total(phq9(4)).let {
            assertEquals(4, it.get("score").asInt)
            assertEquals("无抑郁", it.get("level").asString)
            assertEquals(0, it.get("levelIndex").asInt)
        }
        // One more answer gives 5, which lands at index 1 of the five ranges, so 5 is where 轻度抑郁
        // begins.
        total(phq9(5)).let {
            assertEquals(5, it.get("score").asInt)
            assertEquals("轻度抑郁", it.get("level").asString)
            assertEquals(1, it.get("levelIndex").asInt)
            assertEquals(5, it.getAsJsonArray("ranges").size())
        }
        // validate returns a JSON array of the question ids that block submission: none when all
        // nine are answered, and q9 when only eight are.
        assertEquals("[]", ScaleRuntime.validate(app, "phq9", phq9(9)))
        // dropLast removes the closing brace so a ninth answer with value 7 can be appended before
        // it.
        assertEquals("[\"q9\"]", ScaleRuntime.validate(app, "phq9", phq9(8)))
        // an option value the question does not offer
        assertEquals("[\"q9\"]", ScaleRuntime.validate(app, "phq9", phq9(8).dropLast(1) + ",\"q9\":7}"))
        // intake: an out-of-range number blocks; a hidden required question does not
        val intake = """{"visitReason":"checkup","age":130,"basic":{"height":170,"weight":65},"smoker":false,""" +
            """"symptoms":["none"],"pain":0,"colorTest":"red","adl":{"rows":[{"rowId":"eat","score":0},""" +
            """{"rowId":"dress","score":0},{"rowId":"walk","score":0}]}}"""
        // Age 130 blocks on its own. With 60 the list is empty even though cigarettes is required,
        // because smoker false hides it. Replacing the only "false" in the text makes smoker true,
        // and cigarettes then blocks.
        assertEquals("[\"age\"]", ScaleRuntime.validate(app, "intake", intake))
        assertEquals("[]", ScaleRuntime.validate(app, "intake", intake.replace("130", "60")))
        assertEquals("[\"cigarettes\"]", ScaleRuntime.validate(app, "intake", intake.replace("130", "60").replace("false", "true")))
    }

    @Test
    fun prepareHidesAndFillsAndPrefillReadsThePatient() {
        // smoker false hides cigarettes (index 4) and drops its answer; symptoms without pain fill pain = 0
        val p = obj(ScaleRuntime.prepare(app, "intake", """{"smoker":false,"cigarettes":10,"symptoms":["sleep"]}"""))
        // prepare returns the cleaned answers together with visible question indices and an
        // answered count.
        val answers = p.getAsJsonObject("answers")
        assertFalse(answers.has("cigarettes"))
        assertEquals(0, answers.get("pain").asInt)
        assertEquals((0..9).filter { it != 4 }, p.getAsJsonArray("visible").map { it.asInt })
        // After prepare, smoker, symptoms and the filled pain remain, which gives 3; cigarettes
        // was dropped.
        assertEquals(3, p.get("answered").asInt)
        // With pain among the symptoms, nothing is filled. smoker true keeps cigarettes and all
        // ten questions visible.
        val shown = obj(ScaleRuntime.prepare(app, "intake", """{"smoker":true,"cigarettes":10,"symptoms":["pain"]}"""))
        assertEquals(10, shown.getAsJsonObject("answers").get("cigarettes").asInt)
        assertFalse(shown.getAsJsonObject("answers").has("pain"))
        assertEquals((0..9).toList(), shown.getAsJsonArray("visible").map { it.asInt })

        // prefill looks up question age in a patient context and returns found plus, when found,
        // the value; the string "57" comes back as the number 57.
        val prefill = { ctx: String -> obj(ScaleRuntime.prefill(app, "intake", "age", ctx)) }
        prefill("""{"patientAge":"57"}""").let {
            assertTrue(it.get("found").asBoolean)
            assertEquals(57, it.get("value").asInt)
        }
        // An empty patientAge is reported as not found.
        assertFalse(prefill("""{"patientAge":""}""").get("found").asBoolean)
        assertFalse(prefill("""{"patientAge":"130"}""").get("found").asBoolean) // outside 0..120
    }

    @Test
    fun remoteContentIsAppliedWhenValidAndResetRestoresTheBundledTexts() {
        val content = """{"title":"PHQ-9 (EN)","questions":[{"id":"q1","title":"Little interest",""" +
            """"options":[{"value":0,"label":"Not at all"}]}]}"""
        // The content carries only ids, titles and labels. It is merged into phq9: applied reports
        // success, and def is the merged definition.
        val applied = obj(ScaleRuntime.applyRemoteDef(app, "phq9", content, "1", false))
        assertTrue(applied.get("applied").asBoolean)
        val def = applied.getAsJsonObject("def")
        assertEquals("PHQ-9 (EN)", def.get("title").asString)
        val q1 = def.getAsJsonArray("questions")[0].asJsonObject
        assertEquals("Little interest", q1.get("title").asString)
        assertEquals("Not at all", q1.getAsJsonArray("options")[0].asJsonObject.get("label").asString)
        assertEquals(0, q1.getAsJsonArray("options")[0].asJsonObject.get("score").asInt) // scoring kept
        // buildArchive now reports the applied title as well.
        assertEquals("PHQ-9 (EN)", title("phq9"))

        // Empty content, text that is not JSON and a question id the scale lacks are each refused.
        listOf("{}", "not json", """{"questions":[{"id":"nope"}]}""").forEach {
            assertFalse(it, obj(ScaleRuntime.applyRemoteDef(app, "phq9", it, "1", false)).get("applied").asBoolean)
        }
        // The same valid content is refused when passed with the arguments "2" and true.
        assertFalse(obj(ScaleRuntime.applyRemoteDef(app, "phq9", content, "2", true)).get("applied").asBoolean)
        assertEquals("PHQ-9 (EN)", title("phq9")) // a refused content leaves the applied one

        // After the reset, the bundled Chinese title, question text and option label return.
        // phq9(1) answers q1 with 1, which is archived as 好几天.
        ScaleRuntime.resetLocalDef(app, "phq9")
        assertEquals("PHQ-9 抑郁症筛查量表", title("phq9"))
        val archived = obj(ScaleRuntime.buildArchive(app, "phq9", phq9(1))).getAsJsonArray("items")[0].asJsonObject
        assertEquals("做事时提不起劲或没有兴趣", archived.get("title").asString)
        assertEquals("好几天", archived.getAsJsonObject("answer").get("label").asString)
    }
}
