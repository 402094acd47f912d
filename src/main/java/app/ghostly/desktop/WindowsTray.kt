/*
 * Shows a Windows notification-area icon with a three-item popup menu and balloon notifications,
 * calling the shell and menu APIs through JNA from a dedicated message-loop thread. create starts
 * that thread and runs initialize on it, which registers a hidden window whose callback receives
 * tray events, menu commands and the class's own posted messages. Calls from other threads
 * (update, notify, close) only store state in volatile fields or a concurrent queue and post a
 * message, so native tray calls stay on the loop thread. Menu and balloon choices reach the
 * callers through the AWT event queue. Closing posts CLOSE, whose handler removes the icon,
 * destroys the window and stops the loop.
 */
package app.ghostly.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.BaseTSD
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.User32Util
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.EventQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Instances come only from create, which builds the native window on the loop thread before
 * handing the tray out.
 */
internal class WindowsTray private constructor(
    initial: TrayLabels,
    private val onOpen: () -> Unit,
    private val onToggle: () -> Unit,
    private val onExit: () -> Unit,
) : AutoCloseable {
    /**
     * Written by update on the caller's thread and read on the loop thread by data and popup,
     * hence volatile.
     */
    @Volatile private var labels = initial
    /**
     * Set by initialize and cleared by destroy; while it is null, post sends nothing.
     */
    @Volatile internal var windowHandle: WinDef.HWND? = null
        private set
    /**
     * Once set it is never cleared, so every later update, notify, addIcon or popup becomes a
     * no-op.
     */
    private val closing = AtomicBoolean()
    /**
     * Title and text pairs queued by notify and drained on the loop thread by showNotifications.
     */
    private val notifications = ConcurrentLinkedQueue<Pair<String, String>>()
    /**
     * A daemon thread, so an open tray does not keep the JVM running.
     */
    private val loop = User32Util.MessageLoopThread().apply {
        isDaemon = true
        name = "ghostly-native-tray"
    }
    private val shell = Native.load(
        "shell32",
        NotifyApi::class.java,
        W32APIOptions.UNICODE_OPTIONS,
    )
    private val menus = Native.load(
        "user32",
        MenuApi::class.java,
        W32APIOptions.UNICODE_OPTIONS,
    )
    private val module = Kernel32.INSTANCE.GetModuleHandle(null)
    /**
     * Combines the process id with nanoTime so each instance registers its own window class and
     * RegisterClassEx does not collide with an earlier registration.
     */
    private val className = "GhostlyTray-${ProcessHandle.current().pid()}-${System.nanoTime()}"
    private val taskbarCreated = user.RegisterWindowMessage("TaskbarCreated")
    private var icon: WinDef.HICON? = null
    /**
     * True only when the icon came from ExtractIconEx; the stock fallback icon is never passed to
     * DestroyIcon.
     */
    private var ownsIcon = false
    /**
     * Guards against reentry: TrackPopupMenuEx runs a nested message loop, so another TRAY_EVENT
     * can reach popup while a menu is already showing.
     */
    @Volatile internal var menuOpen = false
        private set
    /**
     * Exceptions are logged and the message falls back to DefWindowProc instead of escaping into
     * the native caller.
     */
    private val callback = WinUser.WindowProc { hwnd, message, wParam, lParam ->
        try {
            when (message) {
                // With NOTIFYICON_VERSION_4 set in addIcon, the event code is the low 16 bits of
                // lParam.
                TRAY_EVENT -> when (lParam.toLong().toInt() and 0xFFFF) {
                    CONTEXT_MENU, NIN_SELECT, NIN_KEYSELECT -> popup(hwnd)
                    NIN_BALLOONUSERCLICK -> dispatch(onOpen)
                }
                COMMAND -> {
                    // Any open menu is closed before the command's menu id, taken from the low 16
                    // bits of wParam, is acted on.
                    menus.EndMenu()
                    select(wParam.toLong().toInt() and 0xFFFF)
                }
                UPDATE -> modifyIcon()
                NOTIFY -> showNotifications()
                CLOSE -> destroy(hwnd)
                // Explorer was restarted, so the icon has to be added again.
                taskbarCreated -> addIcon()
                else -> return@WindowProc user.DefWindowProc(hwnd, message, wParam, lParam)
            }
            // Every handled message returns 0; unhandled ones have already returned through
            // DefWindowProc.
            WinDef.LRESULT(0)
        } catch (error: Exception) {
            System.err.println("Windows tray: ${error.javaClass.simpleName}: ${error.message}")
            user.DefWindowProc(hwnd, message, wParam, lParam)
        }
    }

    /**
     * Runs on the loop thread; a failed check throws, and create sees it through the future.
     */
    private fun initialize() {
        val cls = WinUser.WNDCLASSEX()
        cls.cbSize = cls.size()
        cls.hInstance = module
        cls.lpszClassName = className
        cls.lpfnWndProc = callback
        check(user.RegisterClassEx(cls).toInt() != 0) {
            "Cannot register tray window: ${Native.getLastError()}"
        }
        val hwnd = user.CreateWindowEx(
            WS_EX_TOOLWINDOW,
            className,
            "Ghostly notification area",
            0x8000_0000.toInt(),
            0, 0, 0, 0,
            null,
            null,
            module,
            null,
        ) ?: error("Cannot create tray window: ${Native.getLastError()}")
        windowHandle = hwnd
        val small = arrayOfNulls<WinDef.HICON>(1)
        val exe = ProcessHandle.current().info().command().orElse("")
        val extracted = Shell32.INSTANCE.ExtractIconEx(exe, 0, null, small, 1)
        ownsIcon = extracted > 0 && small[0]?.pointer != null
        // When the executable yields no small icon, the stock application icon is used instead.
        icon = if (ownsIcon) small[0] else menus.LoadIconW(null, Pointer.createConstant(IDI_APPLICATION))
        check(icon?.pointer != null) { "Cannot load tray icon" }
        addIcon()
    }

    /**
     * Builds a new structure for every call; uID is always 1 and hWnd is the current window, so
     * every Shell_NotifyIcon call addresses the same icon.
     */
    private fun data(flags: Int) = NotifyData().apply {
        cbSize = size()
        hWnd = windowHandle
        uID = 1
        uFlags = flags
        uCallbackMessage = TRAY_EVENT
        hIcon = icon
        copyText(labels.tooltip, szTip)
    }

    /**
     * Deleting first lets this also re-add an icon that still exists; it then sets version 4,
     * which the event decoding in the callback depends on.
     */
    private fun addIcon() {
        if (closing.get()) return
        shell.Shell_NotifyIconW(NIM_DELETE, data(0))
        check(shell.Shell_NotifyIconW(NIM_ADD, data(NIF_MESSAGE or NIF_ICON or NIF_TIP or NIF_SHOWTIP))) {
            "Cannot add tray icon: ${Native.getLastError()}"
        }
        val version = data(0)
        version.uVersion = NOTIFYICON_VERSION_4
        check(shell.Shell_NotifyIconW(NIM_SETVERSION, version)) { "Cannot set tray callback version" }
    }

    private fun modifyIcon() {
        // A failed modify, such as when the icon is gone, falls back to adding it again.
        if (!closing.get() && !shell.Shell_NotifyIconW(NIM_MODIFY, data(NIF_TIP or NIF_SHOWTIP))) addIcon()
    }

    /**
     * Equal labels post nothing, so repeated identical updates cost no native call.
     */
    fun update(next: TrayLabels) {
        if (labels != next && !closing.get()) {
            labels = next
            post(UPDATE)
        }
    }

    /**
     * Several notify calls made before the loop wakes are all shown by the single NOTIFY drain.
     */
    fun notify(title: String, text: String) {
        if (closing.get()) return
        notifications.add(title to text)
        post(NOTIFY)
    }

    /**
     * Sends each queued pair as its own NIM_MODIFY until the queue is empty; copyText cuts titles
     * to 63 chars and text to 255.
     */
    private fun showNotifications() {
        while (true) {
            val (title, text) = notifications.poll() ?: break
            val balloon = data(NIF_INFO)
            copyText(title, balloon.szInfoTitle)
            copyText(text, balloon.szInfo)
            balloon.dwInfoFlags = NIIF_INFO
            shell.Shell_NotifyIconW(NIM_MODIFY, balloon)
        }
    }

    private fun popup(hwnd: WinDef.HWND) {
        if (closing.get()) return
        if (menuOpen) return
        val menu = menus.CreatePopupMenu() ?: return
        menuOpen = true
        // Uses one snapshot so that an update arriving during the menu cannot mix old and new
        // labels.
        val snapshot = labels
        try {
            menus.AppendMenuW(menu, MF_STRING, BaseTSD.ULONG_PTR(OPEN.toLong()), WString(snapshot.open))
            menus.AppendMenuW(menu, MF_STRING, BaseTSD.ULONG_PTR(TOGGLE.toLong()), WString(snapshot.toggle))
            menus.AppendMenuW(menu, MF_SEPARATOR, BaseTSD.ULONG_PTR(0), null)
            menus.AppendMenuW(menu, MF_STRING, BaseTSD.ULONG_PTR(EXIT.toLong()), WString(snapshot.exit))
            val point = WinDef.POINT()
            user.GetCursorPos(point)
            user.ShowWindow(hwnd, SW_SHOWNOACTIVATE)
            // The window is made foreground so the menu goes away when the user clicks elsewhere.
            user.SetForegroundWindow(hwnd)
            // With TPM_RETURNCMD the chosen id is returned rather than sent; a dismissed menu
            // returns 0, which select ignores.
            val command = menus.TrackPopupMenuEx(
                menu,
                TPM_RETURNCMD or TPM_BOTTOMALIGN or TPM_RIGHTALIGN or TPM_RIGHTBUTTON,
                point.x,
                point.y,
                hwnd,
                null,
            )
            // If close began while the menu was open, the choice is dropped.
            if (!closing.get()) {
                // Nudges the window so the menu closes properly once focus moves away.
                user.PostMessage(hwnd, WM_NULL, WinDef.WPARAM(0), WinDef.LPARAM(0))
                user.ShowWindow(hwnd, SW_HIDE)
                select(command)
            }
        } finally {
            // Runs even when a native call throws, so the menu handle is freed and popup can open
            // again.
            menus.DestroyMenu(menu)
            menuOpen = false
        }
    }

    /**
     * Ids other than OPEN, TOGGLE and EXIT, including 0, do nothing.
     */
    private fun select(command: Int) = when (command) {
        OPEN -> dispatch(onOpen)
        TOGGLE -> dispatch(onToggle)
        EXIT -> dispatch(onExit)
        else -> Unit
    }

    /**
     * Callbacks run on the AWT event thread, so they never block the tray's message loop.
     */
    private fun dispatch(action: () -> Unit) = EventQueue.invokeLater(action)

    private fun post(message: Int) {
        windowHandle?.let { user.PostMessage(it, message, WinDef.WPARAM(0), WinDef.LPARAM(0)) }
    }

    /**
     * compareAndSet lets only the first call post CLOSE; repeated calls do nothing.
     */
    override fun close() {
        if (closing.compareAndSet(false, true)) post(CLOSE)
    }

    /**
     * Sets closing before anything else so no handler re-adds the icon, and deletes the icon while
     * windowHandle still identifies it in data. The class is unregistered after the window is
     * gone, and the loop stops last.
     */
    private fun destroy(hwnd: WinDef.HWND) {
        closing.set(true)
        menus.EndMenu()
        shell.Shell_NotifyIconW(NIM_DELETE, data(0))
        user.DestroyWindow(hwnd)
        windowHandle = null
        user.UnregisterClass(className, module)
        if (ownsIcon) icon?.let(user::DestroyIcon)
        loop.exit()
    }

    /**
     * Waits at most three seconds and returns even if the loop thread is still running.
     */
    internal fun awaitClosed() {
        loop.join(3_000)
    }

    private val user: User32
        get() = User32.INSTANCE

    /**
     * This order must match the native NOTIFYICONDATAW layout, because JNA lays out the fields in
     * the listed order.
     */
    @Structure.FieldOrder(
        "cbSize", "hWnd", "uID", "uFlags", "uCallbackMessage", "hIcon", "szTip",
        "dwState", "dwStateMask", "szInfo", "uVersion", "szInfoTitle", "dwInfoFlags",
        "guidItem", "hBalloonIcon",
    )
    class NotifyData : Structure() {
        @JvmField var cbSize = 0
        @JvmField var hWnd: WinDef.HWND? = null
        @JvmField var uID = 0
        @JvmField var uFlags = 0
        @JvmField var uCallbackMessage = 0
        @JvmField var hIcon: WinDef.HICON? = null
        /**
         * The array lengths 128, 256 and 64 fix the structure's size and set the limits that
         * copyText enforces.
         */
        @JvmField var szTip = CharArray(128)
        @JvmField var dwState = 0
        @JvmField var dwStateMask = 0
        @JvmField var szInfo = CharArray(256)
        @JvmField var uVersion = 0
        @JvmField var szInfoTitle = CharArray(64)
        @JvmField var dwInfoFlags = 0
        @JvmField var guidItem = Guid.GUID()
        @JvmField var hBalloonIcon: WinDef.HICON? = null
    }

    private interface NotifyApi : StdCallLibrary {
        fun Shell_NotifyIconW(message: Int, data: NotifyData): Boolean
    }

    private interface MenuApi : StdCallLibrary {
        fun CreatePopupMenu(): WinDef.HMENU?
        fun AppendMenuW(menu: WinDef.HMENU, flags: Int, id: BaseTSD.ULONG_PTR, text: WString?): Boolean
        fun TrackPopupMenuEx(
            menu: WinDef.HMENU,
            flags: Int,
            x: Int,
            y: Int,
            owner: WinDef.HWND,
            params: Pointer?,
        ): Int
        fun DestroyMenu(menu: WinDef.HMENU): Boolean
        fun EndMenu(): Boolean
        fun LoadIconW(instance: WinDef.HINSTANCE?, name: Pointer): WinDef.HICON?
    }

    companion object {
        internal const val TRAY_EVENT = 0x8007
        internal const val COMMAND = 0x0111
        private const val CLOSE = 0x0010
        private const val CONTEXT_MENU = 0x007B
        private const val UPDATE = 0x8008
        private const val NOTIFY = 0x8009
        internal const val NIN_SELECT = 0x0400
        private const val NIN_KEYSELECT = NIN_SELECT + 1
        private const val NIN_BALLOONUSERCLICK = 0x0405
        internal const val OPEN = 1
        private const val TOGGLE = 2
        private const val EXIT = 3

        /**
         * Returns null on non-Windows hosts, or when initialize fails or takes longer than three
         * seconds.
         */
        fun create(
            labels: TrayLabels,
            onOpen: () -> Unit,
            onToggle: () -> Unit,
            onExit: () -> Unit,
        ): WindowsTray? {
            if (hostOs != HostOs.WINDOWS) return null
            val tray = WindowsTray(labels, onOpen, onToggle, onExit)
            return try {
                tray.loop.start()
                tray.loop.runAsync(tray::initialize).get(3, TimeUnit.SECONDS)
                tray
            } catch (exception: Exception) {
                // get wraps failures from initialize in an ExecutionException, so the cause
                // carries the real message.
                val cause = exception.cause ?: exception
                System.err.println(
                    "Native tray unavailable: ${cause.javaClass.simpleName}: ${cause.message}",
                )
                // Cleanup runs on the loop thread: destroy when a window exists, otherwise just
                // stop the loop.
                tray.loop.runAsync {
                    tray.windowHandle?.let(tray::destroy) ?: tray.loop.exit()
                }
                null
            }
        }

        /**
         * Zero-fills first, then copies at most size minus one chars so a terminating NUL always
         * remains; a 200-char tooltip becomes 127 chars plus NUL in szTip.
         */
        private fun copyText(value: String, target: CharArray) {
            target.fill('\u0000')
            value.take(target.size - 1).toCharArray().copyInto(target)
        }

        private const val NIM_ADD = 0x00
        private const val NIM_MODIFY = 0x01
        private const val NIM_DELETE = 0x02
        private const val NIM_SETVERSION = 0x04
        private const val NIF_MESSAGE = 0x01
        private const val NIF_ICON = 0x02
        private const val NIF_TIP = 0x04
        private const val NIF_INFO = 0x10
        private const val NIF_SHOWTIP = 0x80
        private const val NIIF_INFO = 0x01
        private const val NOTIFYICON_VERSION_4 = 4
        private const val IDI_APPLICATION = 32512L
        private const val MF_STRING = 0x0
        private const val MF_SEPARATOR = 0x0800
        private const val TPM_RIGHTBUTTON = 0x0002
        private const val TPM_RIGHTALIGN = 0x0008
        private const val TPM_BOTTOMALIGN = 0x0020
        private const val TPM_RETURNCMD = 0x0100
        private const val WS_EX_TOOLWINDOW = 0x80
        private const val SW_HIDE = 0
        private const val SW_SHOWNOACTIVATE = 4
        private const val WM_NULL = 0x0000
    }
}
