package com.ralretix.ownerapp.sip

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * baresip SIP 코어(JNI libbaresip.so) 래퍼 — 싱글톤.
 *
 * 엔진은 별도 스레드("baresip-main")에서 [engineRun] 으로 구동되고, 등록·호처리는
 * [uaAlloc]/[uaRegister]/[uaConnect]/… JNI 호출로 한다. 네이티브 쪽 이벤트는
 * [onSipEvent]/[onEngineStarted]/[onEngineStopped] 역호출로 listener 에 전달된다.
 */
object SipEngine {

    interface Listener {
        /** 엔진 기동 완료. 이미 기동을 마쳤으면 [ensureStarted] 호출 시 바로 불린다. */
        fun onEngineStarted()

        /** 엔진 이벤트 루프 종료. */
        fun onEngineStopped(error: String)

        /** baresip 원시 SIP 이벤트. */
        fun onSipEvent(event: String, ua: Long, call: Long)
    }

    private const val TAG = "ralretix-sip"

    @Volatile private var listener: Listener? = null
    @Volatile private var running = false
    @Volatile private var started = false

    init {
        // Runs on first access to SipEngine, before any external function can be called.
        System.loadLibrary("baresip")
    }

    private val LOG_LEVEL = 2

    /**
     * 엔진을 1회 기동한다(이미 기동 중이면 listener 만 교체하고 onEngineStarted 를 알린다).
     * 설정 디렉터리를 준비한 뒤 별도 스레드에서 [engineRun] 을 실행한다.
     */
    @Synchronized
    fun ensureStarted(context: Context, l: Listener) {
        // The listener is replaced even when the engine is already running, so events from then on
        // go only to the newest caller.
        listener = l
        if (running) {
            // While native startup is still under way, onEngineStarted tells the new listener.
            if (started) l.onEngineStarted()
            return
        }
        // Set before the thread starts so a second call under the lock sees the engine as running;
        // only onEngineStopped clears it.
        running = true
        val conf = prepareConfDir(context)
        val localAddrs = collectLocalAddresses(context)
        Thread({ engineRun(conf.absolutePath, localAddrs, LOG_LEVEL) }, "baresip-main").start()
    }

    /** 활성 네트워크의 주소(루프백·링크로컬 제외)와 "v4-<인터페이스>" 의 IPv4 를
     *  "ip;ifname;ip;ifname…" 형식 문자열로 만든다. IPv4 가 하나라도 있으면 IPv4 만 쓴다.
     *  네트워크 정보가 없으면 빈 문자열. */
    private fun collectLocalAddresses(context: Context): String {
        // A missing service, network, link properties or interface name all yield an empty address
        // list.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return ""
        val network = cm.activeNetwork ?: return ""
        val lp = cm.getLinkProperties(network) ?: return ""
        val iface = lp.interfaceName ?: return ""
        val out = ArrayList<Pair<InetAddress, String>>()
        lp.linkAddresses.map { it.address }.filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            .forEach { out += it to iface }
        // Any failure while enumerating interfaces is ignored, and only the active link's
        // addresses are used.
        try {
            // 활성 인터페이스에 대응하는 v4-<이름> 인터페이스의 IPv4 도 추가한다.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && it.name == "v4-$iface" }
                .forEach { ni ->
                    Collections.list(ni.inetAddresses)
                        .filter { a -> a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress }
                        .forEach { a -> out += a to ni.name }
                }
        } catch (_: Throwable) {
        }
        val v4 = out.filter { it.first is Inet4Address }
        val chosen = v4.ifEmpty { out }
        // Addresses whose hostAddress is null are skipped, and each kept pair becomes "ip;ifname"
        // in one flat ";"-separated list.
        return chosen.mapNotNull { (a, n) -> a.hostAddress?.let { "$it;$n" } }.joinToString(";")
    }

    /** 엔진이 기동 중이면 종료를 요청한다. */
    fun stop() {
        // Only requests shutdown; running stays true until the native side calls onEngineStopped.
        if (running) engineStop(true)
    }

    external fun uaAlloc(aor: String): Long

    external fun uaDestroy(ua: Long)

    external fun uaRegister(ua: Long): Int

    external fun uaConnect(ua: Long, peerUri: String): Long

    external fun uaHangup(ua: Long, call: Long)

    external fun callsMute(mute: Boolean)

    val isRunning: Boolean get() = running

    /** assets/sip/cafile.pem 을 files/sip/cafile.pem 으로 복사하고, accounts 가 없으면
     *  빈 파일로 만들며, config 를 새로 쓴다. */
    private fun prepareConfDir(context: Context): File {
        val dir = File(context.filesDir, "sip").apply { mkdirs() }
        val cafile = File(dir, "cafile.pem")
        // The CA file is overwritten from assets on every start.
        context.assets.open("sip/cafile.pem").use { input ->
            cafile.outputStream().use { output -> input.copyTo(output) }
        }
        val accounts = File(dir, "accounts")
        // An existing accounts file is left as is; only a missing one is created empty.
        if (!accounts.exists()) accounts.writeText("")
        File(dir, "config").writeText(
            """
            poll_method epoll
            call_local_timeout 120
            call_max_calls 1
            sip_verify_server yes
            sip_cafile ${cafile.absolutePath}
            dns_getaddrinfo yes
            audio_player opensles,nil
            audio_source opensles,nil
            audio_alert opensles,nil
            ausrc_srate 16000
            auplay_srate 16000
            audio_buffer 20-100
            audio_buffer_mode adaptive
            ausrc_format s16
            auplay_format s16
            auenc_format s16
            audec_format s16
            audio_jitter_buffer_type adaptive
            # JB 하한 60→40→20→40: fast-path 는 서버 스무딩 없이 도착 즉시 재송신이라 서버
            # 이벤트루프 지연(QA 실콜 실측 40ms 초과 10~26회/콜, max 104~123ms)이 그대로 도착
            # 지터가 된다. 하한 20 은 이걸 못 흡수해 손님→사장님 끊김(adaptive 가 하한에서
            # 시작해 초반이 최악, 2026-07-10 QA 실콜 재현) → 40 으로 복원. opus FEC 는 유실
            # 복원용이라 지연 도착엔 무력. adaptive 상한 120 유지.
            audio_jitter_buffer_ms 40-120
            # opus(사장님 leg Opus+FEC) — 서버 인코더(backend opus_codec.py: 8k mono·voip·
            # 24kbps·FEC on·loss 20%)와 대칭. 서버는 offer 에 opus rtpmap 이 있어야만 opus 로
            # answer(PR#285 게이팅) — 구 서버/플래그 off 는 PCMU 폴백.
            # opus_packet_loss>0 은 수신측 FEC 활용 게이트(baresip opus decode.c pkloss 가
            # fec = opus_packet_loss > 0 으로 FEC/PLC 를 가른다) — 없으면 서버 LBRR 이 버려진다.
            # 송신 인코더 FEC 는 서버 answer fmtp useinbandfec=1 을 따라 자동 활성(encode.c).
            # 24k NB 유지 전제: 비트레이트 상향은 CELT 전환으로 LBRR 이 조용히 꺼진다(서버 주석 동일).
            # samplerate 8000 = 서버 8k 파이프라인(fmtp maxplaybackrate=8000) 대칭 — 48k 디코드
            # 낭비 제거 + auresamp 비율이 기존 PCMU(16k↔8k)와 동일하게 유지된다.
            opus_samplerate 8000
            opus_bitrate 24000
            opus_inbandfec yes
            opus_packet_loss 20
            opus_application voip
            opus_stereo no
            opus_sprop_stereo no
            rtp_stats yes
            rtp_timeout 60
            rtp_rxmode thread
            module opensles.so
            module aaudio.so
            # opus 를 g711 보다 먼저 로드 — aucodec 등록 순서 = offer 코덱 순서(opus 우선).
            module opus.so
            module g711.so
            module srtp.so
            module dtls_srtp.so
            module uuid.so
            module auresamp.so
            module_app account.so
            """.trimIndent() + "\n"
        )
        return dir
    }

    // ── JNI 콜백 (네이티브 코드가 역호출, 호출 스레드에서 그대로 listener 에 전달) ──
    fun onSipEvent(event: String, ua: Long, call: Long) {
        Log.d(TAG, "sip event: $event ua=$ua call=$call")
        // Runs on the native calling thread, so the listener must do its own thread handoff.
        listener?.onSipEvent(event, ua, call)
    }

    @Synchronized
    fun onEngineStarted() {
        Log.i(TAG, "engine started")
        started = true
        listener?.onEngineStarted()
    }

    fun onEngineStopped(error: String) {
        Log.i(TAG, "engine stopped (error='$error')")
        // Cleared before notifying the listener so the listener can call ensureStarted again to
        // restart the engine.
        started = false
        running = false
        listener?.onEngineStopped(error)
    }

    // ── JNI 선언 ──
    private external fun engineRun(
        confPath: String,
        localAddresses: String,
        logLevel: Int,
    )

    private external fun engineStop(force: Boolean)
}
