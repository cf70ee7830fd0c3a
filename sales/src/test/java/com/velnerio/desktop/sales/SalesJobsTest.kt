/*
 * Runs end-to-end tests of the sales features against the StandIn server. They cover AI contract
 * scanning with review and save, the members list and member detail, the contract and list PDFs,
 * and the contract Excel export read back from disk. The models are built as the features build
 * them, with a checker that ignores every result. Files go to a temporary directory that is
 * deleted after each test, and every read or write of the server store happens under the store's
 * monitor.
 */
package com.velnerio.desktop.sales

import com.velnerio.core.export.NumFormat
import com.velnerio.core.export.XCell
import com.velnerio.core.server.MediaSpec
import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.core.server.decodeServerBody
import com.velnerio.core.server.platform.FileMediaClient
import com.velnerio.desktop.ui.ExcelSave
import com.velnerio.desktop.ui.io.SheetCell
import com.velnerio.desktop.ui.io.XlsxReader
import com.velnerio.desktop.ui.pdf.images
import com.velnerio.desktop.ui.scan.DesktopScan
import com.velnerio.desktop.ui.table.CellId
import com.velnerio.desktop.ui.table.RowState
import com.velnerio.desktop.ui.table.TableLogic
import com.velnerio.testing.StandIn
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader

/** The contracts and members jobs, through the models as the features build them, against the stand-in. */
class SalesJobsTest {
    /**
     * Created with the test instance and deleted by clean after each test. It holds the images,
     * PDFs, media and the workbook.
     */
    private val dir: File = Files.createTempDirectory("sales-test").toFile()
    /**
     * Results are not checked here; each test asserts on model state instead.
     */
    private val checked: suspend (ServerResult<*>) -> Unit = {}

    @AfterTest
    fun clean() {
        // Runs after every test, so no files carry over from one test to the next.
        dir.deleteRecursively()
    }

    @Test
    fun aiScanReadsReviewsAndSavesRowsIntoTheList() = StandIn().use { s ->
        val a = s.signIn()
        val contracts = ContractsModel(a.client, checked)
        // onSaved puts each saved contract into the contracts list model, and today is pinned so
        // the date the scan fills in can be asserted.
        val scan = ContractScanModel(a.client, checked, onSaved = { contracts.upsert(it) }, today = { LocalDate.of(2026, 3, 5) })
        val photo = png("계약서.png")
        runBlocking {
            // Without the shop's AI key reading stops with the key message; unreadable files are listed.
            scan.read(listOf(photo, File(dir, "메모.txt").apply { writeText("x") }))
            // With no AI key, reading yields no rows, reports the key message and lists the text
            // file under its own name.
            assertTrue(scan.state.value.keyMissing)
            assertTrue(scan.state.value.rows.isEmpty())
            assertTrue(scan.state.value.problems.any { it.startsWith("메모.txt:") })
            assertTrue(scan.state.value.problems.any { DesktopScan.KEY_MISSING_MESSAGE in it })

            // Sets the key under the store's monitor, as the other store accesses in this file do.
            synchronized(s.store) { s.store.aiKey = "key" }
            scan.read(listOf(photo))
            val row = scan.state.value.rows.single()
            // The row's contract date is the pinned today.
            assertEquals("2026-03-05", row.draft.contractDate)
            // A row without a name is not sent.
            scan.save()
            // Nothing was sent, so rowStates has no entry for the row.
            assertTrue(scan.state.value.rowStates.isEmpty())

            // Each edit has an empty original: the name, the phone, a payment text with two
            // methods and amounts, and the total.
            mapOf("name" to "김민수", "phone" to "010-1234-5678", "paymentMethods" to "카드 200,000, 현금 100,000", "amount" to "300,000")
                .forEach { (k, v) -> scan.edit(CellId(row.id, k), v, "") }
            scan.save()
            // The edited row is marked saved, the done message counts one contract, and the list
            // model received it through onSaved without a reload.
            assertEquals(RowState.Saved, scan.state.value.rowStates[row.id])
            assertEquals("계약 1건을 저장했어요.", scan.state.value.doneMessage)
            assertEquals(listOf("김민수"), contracts.state.value.items.map { it.name })

            // A retried save with the same id answers the contract already made.
            val body = ContractScanModel.createBody(scan.state.value.shown.single(), edited = true).toString()
            val again = a.client.request("POST", "/contracts", body = body) { decodeServerBody<ContractCreateAnswer>(it) }
            // The answer carries the scanned row's id as the contract id.
            assertEquals(row.id, (again as ServerResult.Ok).value.contract.id)

            contracts.load()
            // single() shows that the repeated post did not add a second contract.
            val c = contracts.state.value.items.single()
            // The payment text was parsed into method codes with an amount for each method, and
            // the amount text into a number.
            assertEquals(listOf("CARD", "CASH"), c.paymentMethods)
            assertEquals(mapOf("CARD" to 200_000L, "CASH" to 100_000L), c.paymentAmounts)
            assertEquals(300_000L, c.amount)
            // effectiveDate comes from the contract date, the photo id carries over from the
            // scanned row, and the author name comes from the signed-in account.
            assertEquals(LocalDate.of(2026, 3, 5), c.effectiveDate)
            assertEquals(row.photoId, c.photoId)
            assertEquals("관리자", c.createdByName)
        }
        synchronized(s.store) {
            // The audit holds one contract.create and one member.create entry despite the repeated
            // post, plus one contract.list access record counting one row.
            assertEquals(1, s.store.audit.count { it.action == "contract.create" })
            assertEquals(1, s.store.audit.count { it.action == "member.create" })
            assertTrue(s.store.access.any { it.action == "contract.list" && it.count == 1 })
        }
    }

    @Test
    fun membersListAndPanelShowContractsAndTheProsLessons() = StandIn().use { s ->
        val a = s.signIn()
        val pro = s.addAccount("pro1", "pro-pass-1", listOf("pro"), name = "박프로")
        runBlocking {
            // The first two contracts share a name and carry the same phone number in two formats.
            // The members list merges them into one member with two contracts.
            val first = post(a.client, "/contracts", """{"id":"c1","name":"홍길동","phone":"01012345678","amount":100000,"contractDate":"2026-02-01"}""")
            post(a.client, "/contracts", """{"id":"c2","name":"홍길동","phone":"010-1234-5678","amount":200000,"contractDate":"2026-03-01"}""")
            post(a.client, "/contracts", """{"id":"c3","name":"이영희","phone":"01099998888"}""")
            // Pulls the member id out of the raw answer text of the first post.
            val memberId = Regex("\"memberId\":\"([^\"]+)\"").find(first)!!.groupValues[1]

            val members = MembersModel(a.client, checked)
            members.load()
            val hong = members.state.value.items.single { it.name == "홍길동" }
            assertEquals(2, members.state.value.items.size)
            assertEquals(2, hong.contractCount)
            assertNull(hong.mainPro)

            val loader = MemberDetailLoader(a.client, checked)
            // Without contract rights the contracts stay null, and with no main pro the lessons
            // part shows a note instead.
            val (noPro, _) = loader.load(memberId, canReadContracts = false, canReadLessons = true)
            assertNull(noPro!!.contracts)
            assertEquals("담당 프로가 없어요.", noPro.lessonsNote)

            // The phone app gives the member a pro; that pro's bookings of this member show, newest first.
            post(a.client, "/stub/members/$memberId", """{"mainProId":"${pro.id}"}""")
            // One day ahead; past is three days before that, which makes it two days ago.
            val soon = System.currentTimeMillis() + 86_400_000L
            val past = soon - 3 * 86_400_000L
            // The booking for another member id must not appear among this member's lessons.
            listOf(Triple(memberId, soon, "confirmed"), Triple(memberId, past, "done"), Triple("someone-else", soon, "confirmed")).forEach { (m, at, st) ->
                post(a.client, "/stub/lessons/bookings", """{"proId":"${pro.id}","memberId":"$m","startAt":$at,"status":"$st"}""")
            }
            val (detail, error) = loader.load(memberId, canReadContracts = true, canReadLessons = true)
            assertNull(error)
            // Contracts come newest first by contract date, and lessons newest first by start
            // time.
            assertEquals(listOf("c2", "c1"), detail!!.contracts!!.map { it.id })
            assertEquals("박프로", detail.member.mainPro?.name)
            assertEquals(listOf(soon, past), detail.lessons!!.map { it.startAt })
            // The next booking is the future one. The last lesson date is the past booking's day
            // in KST, as ISO text.
            assertEquals(soon, detail.member.nextBookingAt)
            assertEquals(Instant.ofEpochMilli(past).atZone(KST).toLocalDate().toString(), detail.member.lastLessonDate)

            // An unknown id gives no detail and the not-found message.
            val (missing, missingError) = loader.load("nobody", canReadContracts = true, canReadLessons = true)
            assertNull(missing)
            assertEquals("회원을 찾을 수 없어요.", missingError)
        }
        synchronized(s.store) {
            // The access records are the list with two members, the member read, and the contract
            // read of two contracts.
            assertTrue(s.store.access.any { it.action == "member.list" && it.count == 2 })
            assertTrue(s.store.access.any { it.action == "member.read" && it.memberName == "홍길동" })
            assertTrue(s.store.access.any { it.action == "contract.read" && it.memberName == "홍길동" && it.count == 2 })
        }
    }

    @Test
    fun contractPdfHoldsTheFieldsAndScanAndTheListPdfItsFilter() = StandIn().use { s ->
        val a = s.signIn()
        runBlocking {
            // Uploads the PNG as the contract's photo, keeping local media files under the test
            // directory.
            val upload = FileMediaClient(a.client, File(dir, "media"))
                .upload(MediaSpec("photo-1", "image", "contract_scan", "image/png"), png("scan.png"))
            assertTrue(upload is ServerResult.Ok)
            post(a.client, "/contracts", """{"id":"c1","name":"김민수","phone":"01012345678","paymentMethods":["CARD","CASH"],
                "paymentAmounts":{"CARD":1000000,"CASH":250000},"amount":1250000,"contractDate":"2026-03-05","photoId":"photo-1"}""")
            post(a.client, "/contracts", """{"id":"c2","name":"이영희","amount":50000}""")
            val model = ContractsModel(a.client, checked)
            model.load()
            val c = model.state.value.items.single { it.id == "c1" }

            // No clean copy on the server: the original is used.
            val scan = assertNotNull(ContractPdfs.scanFile(a.client, c, dir))
            // The file name joins a prefix, the member name and the contract date without dashes.
            val file = File(dir, ContractPdfs.contractFileName(c))
            assertEquals("계약서_김민수_20260305.pdf", file.name)
            // The text form of the spec holds the formatted phone, the total with its unit, the
            // payment split joined by a plus sign, and the scan heading.
            val spec = ContractPdfs.contract(c, scan)
            listOf("회원 계약서", "김민수", "010-1234-5678", "1,250,000원", "카드 1,000,000원 + 현금 250,000원", "계약서 스캔")
                .forEach { assertTrue(it in "$spec", it) }
            val result = ContractPdfs.write(spec, file)
            // The scan image was embedded without any failure.
            assertEquals(0, result.failedImages)
            Loader.loadPDF(file).use { doc ->
                // The fields on the first page; the scan, too tall to share it, on the second.
                assertEquals(listOf(0, 1), doc.pages.map { it.images() })
                assertEquals(result.pages, doc.numberOfPages)
            }

            val list = File(dir, "list.pdf")
            // The list header carries the as-of date and the filter label. 2건 counts both
            // contracts, and 1,300,000 is 1,250,000 plus 50,000.
            val listSpec = ContractPdfs.list(model.state.value.items, LocalDate.of(2026, 3, 9), "이번 달 · 카드")
            listOf("회원 계약 목록", "2026-03-09 기준 · 이번 달 · 카드", "2건", "1,300,000", "이영희").forEach { assertTrue(it in "$listSpec", it) }
            // Both contracts fit on one page.
            assertEquals(1, ContractPdfs.write(listSpec, list).pages)
        }
    }

    @Test
    fun contractExcelIsReadBackWithTotalsUnderTheAmount() {
        // The second contract has no amount and a note with a line break.
        val rows = listOf(
            DeskContract("c1", name = "김민수", phone = "01012345678", amount = 1_250_000, contractDate = "2026-03-05",
                paymentMethods = listOf("CARD"), photoId = "p"),
            DeskContract("c2", name = "이영희", notes = "첫\n수업"),
        )
        // As doContractsExport builds the sheet.
        val sheet = TableLogic.toSheet("계약", "계약 목록 · 이번 달", rows, contractColumns(), totalsRow = listOf(
            XCell.Text("합계 ${rows.size}건"), XCell.Empty, XCell.Empty, XCell.Num(rows.sumOf { it.amount ?: 0L }, NumFormat.Integer),
        ))
        val file = File(dir, "계약.xlsx")
        // Written through ExcelSave and parsed back with XlsxReader, so the cell types are checked
        // as stored.
        runBlocking { ExcelSave.write(file, listOf(sheet), "계약 목록") }
        val back = XlsxReader.read(file.readBytes()).single()
        assertEquals("계약", back.name)
        // The header row is read at index 1, after the sheet's first row.
        assertEquals(listOf("계약일", "이름", "연락처", "금액(원)", "결제방식", "가입경로", "특이사항", "스캔", "작성"), back.rows[1].map { it.text })
        // The date is stored as a date cell, the phone is formatted with dashes, the amount is a
        // number, and the payment method appears by its label.
        assertEquals(listOf(SheetCell.Date(LocalDate.of(2026, 3, 5)), SheetCell.Text("김민수"), SheetCell.Text("010-1234-5678"),
            SheetCell.Number(1_250_000.0), SheetCell.Text("카드")), back.rows[2].take(5))
        // The line break in the note comes back as a space.
        assertEquals("첫 수업", back.rows[3][6].text)
        // The totals row follows the two data rows. The missing amount counts as zero, so the sum
        // is 1,250,000.
        assertEquals(listOf(SheetCell.Text("합계 2건"), SheetCell.Empty, SheetCell.Empty, SheetCell.Number(1_250_000.0)), back.rows[4].take(4))
    }

    /**
     * Writes a 300 by 400 white PNG with one line of black text and returns the file.
     */
    private fun png(name: String): File = File(dir, name).also { f ->
        val img = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = Color.WHITE; fillRect(0, 0, 300, 400); color = Color.BLACK; drawString("계약서", 20, 40); dispose() }
        ImageIO.write(img, "png", f)
    }

    /**
     * Posts the body and returns the raw answer text. Any result other than Ok fails the test with
     * the path and the result.
     */
    private suspend fun post(client: ServerClient, path: String, body: String): String {
        val r = client.request("POST", path, body = body) { it }
        return (r as? ServerResult.Ok)?.value ?: throw AssertionError("$path: $r")
    }
}
