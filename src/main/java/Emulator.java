/*
 * Runs an emulated machine. start builds the CPU and the video, soundChip and controllers devices,
 * attaches them, copies the BIOS and any cartridge into memory and starts a thread whose run loop
 * feeds cycles to runEmulation in slices. runEmulation splits those cycles into frame-sized
 * budgets; each time a budget runs out it polls the video for collisions and interrupts, ticks the
 * frame counter and asks the canvas to repaint. The CPU object is the lock shared by loadBios and
 * runEmulation, so reloading memory never interleaves with execution. When throttled, the cycles
 * per frame are recalibrated about once a second from the CPU's running cycle count.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Emulator extends BaseEmulator implements Runnable {
    private String biosPath = "";
    private byte[] cartridge = null;
    private Cpu cpu = null;
    private LcdDisplay video = null;
    private InputPorts soundChip = null;
    private CanvasDevice controllers = null;

    private int throttle = 1;
    private int fps = 60;
    /**
     * 3580000 / 60 gives 59666 cycles per frame. cyclesPerTick is what is left of the current
     * frame's budget, and cyclesTarget is the value it is refilled to.
     */
    private int cyclesPerTick = 3580000 / fps;
    private int cyclesTarget = cyclesPerTick;
    private long nextMeasureTime = 0;
    private int lastCycleCount = 0;
    private int cycleDelta = 0;
    private boolean running = false;
    private long pauseUntil = 0;
    private boolean loopMode = false;
    private long frameDelayMs = 0;
    private int cycleRate = 3580;
    private int frameCounter = 8;

    public static boolean paused = false;
    /**
     * Static, so a BIOS read once stays available to every later loadBios call.
     */
    private static byte[] bios_file = null;

    public final void tickTimers() {
        if (running) {
            // The post-decrement is the left operand, so it runs whether or not frame skipping is
            // on. Starting from 8, the count reaches 0 on the ninth call, which renders and
            // restarts the count.
            if (0 == frameCounter-- || !MicroVisionMIDlet.frameSkip) {
                video.renderFrame();
                frameCounter = 8;
            }

        }
        // A nonzero pauseUntil is a wall-clock deadline and is cleared once it has been reached.
        if (0 != pauseUntil && System.currentTimeMillis() >= pauseUntil) {
            pauseUntil = 0;
        }
    }

    public final boolean loadBios() {
        // Locking on the CPU keeps the run thread out of runEmulation while memory is rewritten.
        // bios_file must already be set here.
        synchronized (cpu) {
            super.loadBios();
            cpu.reset();
            for (int i = 0; i < bios_file.length; i++) {
                writeMemory((char) i, (char) bios_file[i]);
            }
            // readStream caps the BIOS at 32768 bytes, so it ends by 0x7FFF, below the cartridge
            // area.
            if (null != cartridge) {
                // Cartridge is mapped from 0x8000
                for (int i = 0; i < cartridge.length; i++) {
                    writeMemory((char) (i + 0x8000), (char) cartridge[i]);
                }
            }
            return true;
        }
    }

    public final void loadBiosFromResource(String resourceName) {
        try {
            InputStream is = getClass().getResourceAsStream(resourceName);
            // readStream returns null for an empty stream or one over 32768 bytes. A missing
            // resource or any failure after that is swallowed by the empty catch.
            bios_file = readStream(is);
            is.close();
            loadBios();
        } catch (Exception e) {
        }
    }

    public void getGame(String path) {
        byte[] buffer = getFile(path);
        // Accept only images starting with the 0x55 0xAA (or 0xAA 0x55) header
        if (null != buffer && buffer.length > 1 && (buffer[0] == 0x55 && buffer[1] == -86 || buffer[0] == -86 && buffer[1] == 0x55)) {
            cartridge = buffer;
            loadBios();
        }
    }

    private byte[] readStream(InputStream is) {
        try {
            int totalBytesRead = 0;
            // available() is read once here and bounds the size of each read call.
            int bytesAvailable = is.available();
            // One byte more than the largest image, so that a longer one is seen and refused
            byte[] tempBuffer = new byte[32769];
            while (bytesAvailable != 0) {
                int bytesRead = is.read(tempBuffer, totalBytesRead, Math.min(bytesAvailable, tempBuffer.length - totalBytesRead));
                if (bytesRead == -1) {
                    break;
                }
                totalBytesRead += bytesRead;
                // Going past 32768 bytes means the image is too large, and the result below is
                // then null, just as for an empty stream.
                if (totalBytesRead > 32768) {
                    break;
                }
            }
            if (totalBytesRead > 0 && totalBytesRead <= 32768) {
                byte[] resultBuffer = new byte[totalBytesRead];
                System.arraycopy(tempBuffer, 0, resultBuffer, 0, totalBytesRead);
                return resultBuffer;
            } else {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    public final void start() {
        super.initialize();
        cpu = new Cpu();
        if (!cpu.init(this)) {
            return;
        }
        video = new LcdDisplay();
        soundChip = new InputPorts();
        controllers = new CanvasDevice();
        MicroCanvas.controllers = controllers;
        // If any attachment fails, start returns before memory is loaded and before the thread is
        // created, so nothing runs.
        if (!attachDevice(0xA0, 0x20, video, true, true)) {
            return;
        }
        if (!attachDevice(0xE0, 0x20, controllers, true, false)) {
            return;
        }
        if (!attachDevice(0xC0, 0x20, controllers, false, true)) {
            return;
        }
        if (!attachDevice(0x80, 0x20, controllers, false, true)) {
            return;
        }
        if (!attachDevice(0xE0, 0x20, soundChip, false, true)) {
            return;
        }
        loadBios();
        // In loopMode these values pace run at 35800 cycles every 10 ms, which is 3,580,000 cycles
        // per second, close to 60 frames of 59666 cycles.
        frameDelayMs = 10L;
        cycleRate = 35800;
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // The paced branch busy-waits with yield until each 10 ms slot ends. The other branch runs
        // 23866-cycle slices back to back and yields between them.
        if (loopMode) {
            try {
                while (true) {
                    if (!paused) {
                        long deadline = System.currentTimeMillis() + frameDelayMs;
                        runEmulation(cycleRate);
                        while (System.currentTimeMillis() < deadline) {
                            Thread.yield();
                        }
                        continue;
                    } else {
                        // While paused, the thread checks again every 55 ms. An interrupt during
                        // the sleep ends run.
                        Thread.sleep(55L);
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
        try {
            while (true) {
                if (!paused) {
                    runEmulation(23866);
                    Thread.yield();
                } else {
                    Thread.sleep(55L);
                }
            }
        } catch (InterruptedException e) {
            return;
        }

    }

    private char runEmulation(int nNumCyclesToRun) {

        synchronized (cpu) {
            // Example from the starting budget of 59666. A first 23866-cycle call leaves 35800,
            // and a second leaves 11934. A third takes the else branch: it runs 11934 cycles to
            // close the frame, refills the budget, runs the remaining 11932 and leaves 47734.
            if (nNumCyclesToRun < cyclesPerTick) {
                cyclesPerTick -= nNumCyclesToRun;
                return cpu.execute(nNumCyclesToRun);
            } else {
                // The test is > rather than >=, so a request that exactly empties the budget runs
                // in the tail below and leaves cyclesPerTick at zero. The next call then closes
                // the frame here.
                while (nNumCyclesToRun > cyclesPerTick) {
                    cpu.execute(cyclesPerTick);
                    nNumCyclesToRun -= cyclesPerTick;
                    video.pollCollision(cpu);
                    tickTimers();
                    MicroVisionMIDlet.canvas.repaint();
                    if (throttle == 1) {
                        // Recompute the cycles per frame from the measured cycle count
                        long lCurTick = System.currentTimeMillis();
                        // About once a second, the cycles run since the last measurement are
                        // divided by fps. Below 3,580,000, lastCycleCount is kept so the count
                        // keeps growing until it qualifies. For example, 3,600,000 cycles gives
                        // 60000 per frame.
                        if (nextMeasureTime <= lCurTick) {
                            int nCycleCur = Cpu.cycleCount;
                            cycleDelta = nCycleCur - lastCycleCount;
                            if (cycleDelta >= 3580000) {
                                cyclesTarget = cycleDelta / fps;
                                nextMeasureTime = System.currentTimeMillis() + 1000;
                                lastCycleCount = nCycleCur;
                            }
                        }
                        cyclesPerTick = cyclesTarget;
                    } else
                        cyclesPerTick = 3580000 / fps;
                }
                if (nNumCyclesToRun > 0) {
                    cpu.execute(nNumCyclesToRun);
                    cyclesPerTick -= nNumCyclesToRun;
                }
                // After a run that crosses a frame this returns the CPU's status; a short run
                // returns the result of execute instead.
                return Cpu.status;
            }
        }

    }

    public final byte[] getFile(String filename) {
        try {
            InputStream f = getClass().getResourceAsStream(filename);
            // The buffer is sized from available() and filled by readFully. A missing resource or
            // any read error returns null.
            byte buffer[] = new byte[f.available()];
            new DataInputStream(f).readFully(buffer);
            f.close();
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

}
