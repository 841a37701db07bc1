// Stand-in for the restaurant's POS back office, which the app talks to over HTTP and which can't
// be had here. A small HTTP server on loopback: it answers the JSON POSTs the app sends to
// <base_host>/webapi/api/<area>/<method> and the two image handlers, from state it loads from a
// sample data file (stubs/pos/data.json by default) and changes as tables are locked and orders
// are sent. Start it alone with:
//   mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.1.0:java -Dexec.classpathScope=test -Dexec.mainClass=pos.PosServer [-Dexec.arguments=PORT[,DATA_FILE]]
package pos

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class PosServer(port: Int, data: JsonObject) {

    @JvmOverloads
    constructor(port: Int = 0, dataFile: String? = null) :
        this(port, JsonParser().parse((dataFile?.let(::File) ?: defaultDataFile()).readText()).asJsonObject)

    /** A refusal: answered as esito "false" with this message. */
    private class Refusal(message: String) : Exception(message)

    private val data = data.deepCopy()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val stations = this.data.arr("postazioni").map { it.asJsonObject }
    private val operators = this.data.arr("operatori").map { it.asJsonObject }
    private val places = this.data.arr("ubicazioni").map { it.asJsonObject }
    private val articles = this.data.arr("articoli").map { it.asJsonObject }.associateBy { it.int("idarticolo") }
    private val names = HashMap<Int?, String>()
    private val reservations = this.data.arr("prenotazioni").map { it.asJsonObject }.toMutableList()
    private val tokens = HashSet<String>()
    private var nextPrenotazione = (reservations.mapNotNull { it.int("IdPrenotazione") }.maxOrNull() ?: 0) + 1
    private var nextVend = (reservations.flatMap { it.arr("righe") }.mapNotNull { it.asJsonObject.int("idvend") }.maxOrNull() ?: 0) + 1
    private var nextGruppo = 1
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        for (r in reservations) for (k in listOf("tavoli", "righe")) if (r.el(k)?.isJsonArray != true) r.add(k, JsonArray())
        for (a in articles.values) {
            names[a.int("idarticolo")] = a.str("nome") ?: ""
            a.arr("varianti").forEach { v -> names.putIfAbsent(v.asJsonObject.int("idarticolo"), v.asJsonObject.str("nome") ?: "") }
        }
        http.createContext("/") { ex -> handle(ex) }
    }

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The last request body received for each method ("users/checkUserLogin"...), for tests to read. */
    val received = java.util.concurrent.ConcurrentHashMap<String, JsonObject>()

    fun start(): PosServer { http.start(); return this }
    fun stop() = http.stop(0)

    /** A copy of the open reservations: IdPrenotazione, note, tavoli [{idubicazione, posti}], righe (the sales lines). */
    @Synchronized
    fun reservations(): JsonArray = JsonArray().also { a -> reservations.forEach { a.add(it.deepCopy()) } }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.replace(Regex("/+"), "/")
            if (path.endsWith(".ashx")) {
                send(ex, "image/png", if (path.endsWith("handlerNodiTastiera.ashx")) NODE_PNG else ARTICLE_PNG)
                return
            }
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val req = if (body.isBlank()) JsonObject() else JsonParser().parse(body).asJsonObject
            received[path.removePrefix("/webapi/api/")] = req
            val out = synchronized(this) { answer(path.removePrefix("/webapi/api/"), req) }
            send(ex, "application/json; charset=utf-8", gson.toJson(out).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            send(ex, "application/json; charset=utf-8", gson.toJson(fail("Errore del server: $e")).toByteArray(Charsets.UTF_8))
        }
    }

    private fun send(ex: HttpExchange, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JsonObject().apply { addProperty("esito", "true"); addProperty("errorMessage", "") }
    private fun fail(message: String) = JsonObject().apply { addProperty("esito", "false"); addProperty("errorMessage", message) }

    private fun answer(method: String, req: JsonObject): JsonObject = try {
        when (method) {
            "users/getLoginMode" -> loginMode(req)
            "users/checkUserLogin" -> checkUserLogin(req)
            "orders/getPosConfiguration" -> ok().apply { add("posConfiguration", data.obj("posConfiguration")?.deepCopy()) }
            else -> {
                authorize(req)
                when (method) {
                    "rooms/getRooms" -> ok().apply { add("rooms", JsonArray().also { a -> places.filter { it.int("Padre") == 0 }.forEach { a.add(it.deepCopy()) } }) }
                    "rooms/getRoomMapWithOccupancy" -> roomMap(req)
                    "rooms/lockTables" -> lockTables(req)
                    "rooms/unlockTables" -> unlockTables(req)
                    "orders/getPosProducts" -> ok().apply {
                        val id = data.int("IdTastieraProdotti")
                        addProperty("idtastiera", id)
                        add("TastieraArticoli", keyboard(id))
                    }
                    "orders/getVariantiPosProducts" -> ok().apply { add("TastieraArticoli", keyboard(req.int("IdTastieraVarianti"))) }
                    "orders/getOrderInfo" -> orderInfo(reservation(req))
                    "orders/addToOrder" -> reservation(req).let { r ->
                        val gruppo = "G" + nextGruppo++
                        val added = req.arr("listaOrdini").flatMap { lines(it.asJsonObject, gruppo) }
                        added.forEach { r.arr("righe").add(it) }
                        orderInfo(r)
                    }
                    "orders/modifyOrder" -> modifyOrder(req)
                    else -> throw Refusal("Metodo sconosciuto: $method")
                }
            }
        }
    } catch (r: Refusal) {
        fail(r.message!!)
    }

    private fun station(req: JsonObject) = req.obj("postazione")?.str("stringID").let { id -> stations.find { it.str("stringID") == id } }

    /** An unknown station gets no postazione in the answer: the app then offers its refresh icon. */
    private fun loginMode(req: JsonObject) = ok().apply {
        station(req)?.let { add("postazione", it.deepCopy()) }
    }

    private fun checkUserLogin(req: JsonObject): JsonObject {
        val cred = req.obj("operatore") ?: JsonObject()
        val pin = cred.str("pin")
        val login = cred.str("login")
        val op = if (!pin.isNullOrEmpty()) operators.find { it.str("pin") == pin }
                 else if (!login.isNullOrEmpty()) operators.find { it.str("login") == login && it.str("password") == cred.str("password") }
                 else null
        if (op == null) throw Refusal(if (pin != null) "PIN non valido" else "Utente o password non validi")
        val token = UUID.randomUUID().toString()
        tokens += token
        return ok().apply {
            add("operatore", JsonObject().apply {
                addProperty("IdOperatore", op.int("IdOperatore"))
                addProperty("Nome", op.str("Nome"))
                addProperty("Token", token)
            })
        }
    }

    /** A valid token, or a request from an enabled station whose login mode is NONE. */
    private fun authorize(req: JsonObject) {
        if (tokens.contains(req.str("accessToken") ?: "")) return
        val st = station(req)
        if (st != null && st.str("enabled") == "true" && st.str("LoginMode") == "NONE") return
        throw Refusal("Sessione non valida: effettuare di nuovo l'accesso")
    }

    private fun table(id: Int?) = places.find { it.int("Idubicazione") == id && it.has("Capacita") }

    private fun reservationOf(tableId: Int?) = reservations.find { r -> r.arr("tavoli").any { it.asJsonObject.int("idubicazione") == tableId } }

    /** A place as the map shows it; a table also gets Stato (0 free, 100 reserved), Qta (seats taken) and IdPrenota. */
    private fun placeView(p: JsonObject) = p.deepCopy().apply {
        if (!has("Capacita")) return@apply
        val r = reservationOf(p.int("Idubicazione"))
        val seat = r?.arr("tavoli")?.map { it.asJsonObject }?.find { it.int("idubicazione") == p.int("Idubicazione") }
        addProperty("Stato", if (r == null) 0 else 100)
        addProperty("Qta", seat?.int("posti") ?: 0)
        addProperty("IdPrenota", r?.int("IdPrenotazione") ?: 0)
    }

    private fun roomMap(req: JsonObject): JsonObject {
        val id = req.int("idUbicazione")
        if (places.none { it.int("Idubicazione") == id }) throw Refusal("Ubicazione ${req.str("idUbicazione")} non trovata")
        return ok().apply { add("roomMap", JsonArray().also { a -> places.filter { it.int("Padre") == id }.forEach { a.add(placeView(it)) } }) }
    }

    private fun lockTables(req: JsonObject): JsonObject {
        val asked = req.arr("tables").map { it.asJsonObject }
        if (asked.isEmpty()) throw Refusal("Nessun tavolo indicato")
        val tavoli = JsonArray()
        for (t in asked) {
            val p = table(t.int("idubicazione")) ?: throw Refusal("Tavolo ${t.str("idubicazione")} non trovato")
            if (reservationOf(p.int("Idubicazione")) != null) throw Refusal("${p.str("Nome")} è già occupato")
            tavoli.add(JsonObject().apply { addProperty("idubicazione", p.int("Idubicazione")); addProperty("posti", t.int("posti") ?: 0) })
        }
        val r = JsonObject().apply {
            addProperty("IdPrenotazione", nextPrenotazione++)
            addProperty("note", asked.first().str("note") ?: "")
            add("tavoli", tavoli)
            add("righe", JsonArray())
        }
        reservations += r
        return ok().apply {
            addProperty("IdPrenotazione", r.int("IdPrenotazione"))
            add("tables", JsonArray().also { a -> tavoli.forEach { a.add(placeView(table(it.asJsonObject.int("idubicazione"))!!)) } })
        }
    }

    /** Frees the named tables; a reservation left without tables ends, its sales lines with it. */
    private fun unlockTables(req: JsonObject): JsonObject {
        val ids = req.arr("tables").mapNotNull { it.asJsonObject.int("idubicazione") }
        if (ids.isEmpty()) {
            reservations.remove(reservation(req))
            return ok()
        }
        val held = ids.map { id -> id to (reservationOf(id) ?: throw Refusal("${table(id)?.str("Nome") ?: "Tavolo $id"} non è occupato")) }
        for ((id, r) in held) {
            val left = JsonArray()
            r.arr("tavoli").filter { it.asJsonObject.int("idubicazione") != id }.forEach { left.add(it) }
            r.add("tavoli", left)
            if (left.size() == 0) reservations.remove(r)
        }
        return ok()
    }

    private fun reservation(req: JsonObject): JsonObject {
        val id = req.int("idPrenotazione")
        return reservations.find { it.int("IdPrenotazione") == id } ?: throw Refusal("Prenotazione ${req.str("idPrenotazione")} non trovata")
    }

    private fun orderInfo(r: JsonObject) = ok().apply {
        addProperty("IdPrenotazione", r.int("IdPrenotazione"))
        add("infoVenditeOrdine", r.arr("righe").deepCopy())
    }

    /** One sales line per unit of an ordered line, with its variants (variantiOrdine) and note (note, the key the app reads back when it sends a line again). */
    private fun lines(o: JsonObject, gruppo: String): List<JsonObject> {
        val art = articles[o.int("idarticolo")] ?: throw Refusal("Articolo ${o.str("idarticolo")} non trovato")
        return (1..(o.int("qta") ?: 1)).map {
            val idvend = nextVend++
            var importo = art.dbl("importo")
            val varianti = JsonArray()
            for (v in o.arr("varianti").map { it.asJsonObject }) {
                val va = articles[v.int("idarticolo")] ?: articles.values.flatMap { it.arr("varianti") }.map { it.asJsonObject }.find { it.int("idarticolo") == v.int("idarticolo") }
                val qta = v.int("qta") ?: 1
                importo += (va?.dbl("importo") ?: 0.0) * qta
                varianti.add(JsonObject().apply {
                    addProperty("idvend", nextVend++)
                    addProperty("idarticolo", v.int("idarticolo"))
                    addProperty("nome", names[v.int("idarticolo")] ?: "")
                    addProperty("qta", qta)
                    addProperty("importo", va?.dbl("importo") ?: 0.0)
                    addProperty("note", v.str("note") ?: "")
                    addProperty("idStatoAvanzamento", v.int("idStatoAvanzamento") ?: 15)
                })
            }
            JsonObject().apply {
                addProperty("idvend", idvend)
                addProperty("idgruppo", gruppo)
                addProperty("idarticolo", art.int("idarticolo"))
                addProperty("nome", art.str("nome"))
                addProperty("qta", 1)
                addProperty("importo", importo)
                for (k in listOf("idprezzo", "idudm", "scala_udm")) addProperty(k, o.int(k) ?: art.int(k))
                addProperty("note", o.str("note") ?: "")
                addProperty("idStatoAvanzamento", o.int("idStatoAvanzamento") ?: 15)
                add("variantiOrdine", varianti)
            }
        }
    }

    /** Removes listaOrdiniToRemove (by idvend, else by idarticolo and qta), then adds listaOrdini; all or nothing. */
    private fun modifyOrder(req: JsonObject): JsonObject {
        val r = reservation(req)
        val righe = r.arr("righe").map { it.asJsonObject }
        val gone = ArrayList<JsonObject>()
        for (o in req.arr("listaOrdiniToRemove").map { it.asJsonObject }) {
            val idvend = o.int("idvend")
            repeat(if (idvend != null) 1 else o.int("qta") ?: 1) {
                gone += righe.find { l -> gone.none { it === l } && if (idvend != null) l.int("idvend") == idvend else l.int("idarticolo") == o.int("idarticolo") }
                    ?: throw Refusal("Riga da eliminare non trovata: ${o.str("idvend") ?: o.str("idarticolo")}")
            }
        }
        val gruppo = "G" + nextGruppo++
        val added = req.arr("listaOrdini").flatMap { lines(it.asJsonObject, gruppo) }
        r.add("righe", JsonArray().also { a -> righe.filter { l -> gone.none { it === l } }.forEach { a.add(it) }; added.forEach { a.add(it) } })
        return orderInfo(r)
    }

    /** A keyboard's tree: folders {idnodo, nodo, Nodi} and products {idnodo, nodo, idarticolo, articolo}, each with the other keys null. */
    private fun keyboard(id: Int?): JsonObject {
        val kb = data.arr("tastiere").map { it.asJsonObject }.find { it.int("idtastiera") == id } ?: throw Refusal("Tastiera $id non trovata")
        return JsonObject().apply { addProperty("idtastiera", id); add("Nodi", nodes(kb.arr("Nodi"))) }
    }

    private fun nodes(list: JsonArray): JsonArray = JsonArray().also { out ->
        for (n in list.map { it.asJsonObject }) out.add(JsonObject().apply {
            addProperty("idnodo", n.int("idnodo"))
            if (n.has("Nodi")) {
                addProperty("nodo", n.str("nodo"))
                add("idarticolo", JsonNull.INSTANCE)
                add("articolo", JsonNull.INSTANCE)
                add("Nodi", nodes(n.arr("Nodi")))
            } else {
                val art = articles[n.int("idarticolo")] ?: throw Refusal("Articolo ${n.str("idarticolo")} non trovato")
                addProperty("nodo", n.str("nodo") ?: art.str("nome"))
                addProperty("idarticolo", art.int("idarticolo"))
                add("articolo", art.deepCopy())
                add("Nodi", JsonNull.INSTANCE)
            }
        })
    }

    companion object {
        private val ARTICLE_PNG = png(0xE8A33D)
        private val NODE_PNG = png(0x4A7FB5)

        fun defaultDataFile(): File = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/pos/data.json") }.firstOrNull { it.isFile } ?: File("stubs/pos/data.json")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = PosServer(args.getOrNull(0)?.toInt() ?: 8085, args.getOrNull(1)).start()
            println("POS stand-in listening on ${server.baseUrl}")
            Thread.currentThread().join()
        }

        /** A 32x32 PNG of one colour, built by hand (signature, IHDR, IDAT, IEND). */
        private fun png(rgb: Int, size: Int = 32): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(size) { raw.write(0); repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
            val zipped = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray()
            val out = ByteArrayOutputStream()
            val dos = DataOutputStream(out)
            dos.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                val typed = type.toByteArray(Charsets.US_ASCII) + body
                dos.writeInt(body.size)
                dos.write(typed)
                dos.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", zipped)
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}

private fun JsonObject.el(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }
private fun JsonObject.str(key: String): String? = el(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.int(key: String): Int? = str(key)?.trim()?.toDoubleOrNull()?.toInt()
private fun JsonObject.dbl(key: String): Double = str(key)?.toDoubleOrNull() ?: 0.0
private fun JsonObject.obj(key: String): JsonObject? = el(key)?.takeIf { it.isJsonObject }?.asJsonObject
private fun JsonObject.arr(key: String): JsonArray = el(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
