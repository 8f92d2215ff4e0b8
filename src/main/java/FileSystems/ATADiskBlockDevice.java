/*
 * Adapts an ATADisk to the de.waldheinz.fs BlockDevice interface so file-system code can work on
 * it through byte offsets and buffers. read and write check 512-byte alignment, turn the offset
 * into an LBA and a sector count, wait on the disk, then send either one sector command or, for
 * buffers over 2 MB, a series of commands through IterateOverByteBuffer. The integer result
 * becomes a SCSIResultWithData that is handed to the disk as its last read or write result, so
 * device failures are not thrown to the caller.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.IDEBridge.IDEBridgeDisk;
import ATADevices.USB.USBDevice;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.SCSIResult;
import Common.SCSIResultWithData;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Block device that reads and writes sectors directly on an ATA disk.
 */
public class ATADiskBlockDevice implements BlockDevice {

  private final ATADisk disk;
  private final boolean runRecoveryIfTimeout;
  private final int ioTimeout;

  public ATADiskBlockDevice(ATADisk disk) {
    if (disk == null) {
      throw new IllegalArgumentException("disk");
    }

    this.disk = disk;
    runRecoveryIfTimeout = true;
    ioTimeout = 20_000;
  }

  /**
   * Callback for IterateOverByteBuffer: it gets one chunk and that chunk's byte offset from the
   * start of the whole buffer, and returns 0 to continue or any other value to stop.
   */
  private interface IConsumeBuffer {
    int Consume(ByteBuffer buffer, long startOffset);
  }

  /**
   * Passes the given buffer to the action in chunks of 2 MB or smaller,
   * stopping at the first non-zero result.
   *
   * @param base : {@code ByteBuffer}
   * @param action : {@code IConsumeBuffer}
   */
  private int IterateOverByteBuffer(ByteBuffer base, IConsumeBuffer action) {
    int result = 0;

    // Slicing makes offsets relative to the caller's position and leaves the caller's own position
    // and limit untouched; only this view is moved.
    ByteBuffer view = base.slice();
    int start = 0;
    int end = view.limit();
    final int stride = 1024 * 1024 * 2;

    while (start < end) {
      // Each pass narrows the view to the next stride; e.g. a 5 MB buffer gives chunks at offsets
      // 0, 2 MB and 4 MB, and the last one is 1 MB long.
      view.position(start).limit(start + Math.min(end - start, stride));
      result = action.Consume(view.slice(), start);
      // The result is 0 only when every chunk returned 0; otherwise it is the first non-zero code,
      // and later chunks are not processed.
      if (result != 0) {
        return result;
      }

      start = view.limit();
    }

    return result;
  }

  /**
   * Builds the result used on every non-OK path and copies the status and error bytes from status
   * into it.
   */
  protected SCSIResultWithData SetZeroDataResult(SCSIResult scsiResult, int readCommandResult, ATAStatus status) {
    SCSIResultWithData res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);
    res.SetStatus(status.StatusByte(), status.ErrorByte());
    return res;
  }

  @Override
  public void read(long devOffset, ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      throw new IllegalArgumentException("byteBuffer");
    }

    // Alignment is checked against a hard-coded 512, which matches getSectorSize; the two must
    // change together.
    if (devOffset % 512L != 0 || byteBuffer.remaining() % 512 != 0) {
      throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
    }

    final int bytesPerSector = getSectorSize();
    long lba = devOffset / bytesPerSector;
    int lbCount = byteBuffer.remaining() / bytesPerSector;
    if (byteBuffer.remaining() % bytesPerSector > 0) {
      ++lbCount;
    }

    SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.scsiError, 0);
    int deviceId = -1 ;

    ATAStatus status = ATAStatus.Create((byte)0,(byte)0);

    try {
      // If the disk is not ready in time, the read ends with a timeout before any sector command
      // is sent; the finally block still records it.
      ATAResultWithData waitRes = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0);
      if (waitRes.IsTimeout()) {
        res = SetZeroDataResult(SCSIResult.scsiTimeout, 2, status);
        return;
      }

      int result = 0;
      if (byteBuffer.remaining() <= 2 * 1048576) {//process buffers more than 2 Mb separately
        result = disk.DoReadSectors(byteBuffer.slice(), deviceId, disk.LBA48Supported(), true, lba, lbCount, ioTimeout);
      }
      else {
        result = IterateOverByteBuffer(byteBuffer, new IConsumeBuffer() {
          @Override
          public int Consume(ByteBuffer buffer, long startOffset) {
            // Each chunk's LBA comes from its byte offset: with devOffset 1 MB, the second chunk
            // (startOffset 2 MB) starts at LBA 3,145,728 / 512 = 6144 and covers 4096 sectors.
            return disk.DoReadSectors(buffer, deviceId, disk.LBA48Supported(), true, (devOffset + startOffset)/bytesPerSector, buffer.remaining() / bytesPerSector, ioTimeout);
          }
        });
      }

      // The low byte of the result is the ATA status and the next byte is the error byte; e.g.
      // 0x0451 gives status 0x51 and error 0x04. In chunked mode this is the first non-zero chunk
      // result.
      status = ATAStatus.Create((byte) (result & 255), (byte) (result >> 8));
      final int timeoutFlag = 0x10000;
      // Bit 16 marks a timeout and is tested before the error checks, so a timed-out command
      // reports scsiTimeout.
      if ((result & timeoutFlag) == timeoutFlag) {
        res = SetZeroDataResult(SCSIResult.scsiTimeout, result, status);
        return;
      }

      if (result < 0 || status.Error) {
        res = SetZeroDataResult(SCSIResult.scsiError, result, status);
        return;
      }

      res = SCSIResultWithData.Create(SCSIResult.scsiOk, lbCount);
    }
    catch (Exception e) {
      AtolaLogger.WriteError(e);
      res = new SCSIResultWithData(e);
    }
    finally {
      // This block runs on every exit, including the early returns. An aborted operation overrides
      // any other outcome, and CancelAbortCurrentOperation is called before the aborted result is
      // set.
      if (disk.IsAborted()) {
        disk.CancelAbortCurrentOperation();
        res = SCSIResultWithData.Create(SCSIResult.scsiAborted, 0);
      }

      // For USB and IDE-bridge disks, a failed read is replaced by the channel's power-off result
      // when power is lost, so the caller can tell power loss from a media error.
      if (res.SCSIResult() != SCSIResult.scsiOk) {
        if (disk instanceof USBDevice || disk instanceof IDEBridgeDisk) {
	      SCSIResult powerRes = disk.GetPowerOnChannel();
          if (powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff) {
            res = SCSIResultWithData.Create(powerRes, 0);
          }
        }
      }

      // read returns nothing, so this call is the only way its outcome, including caught
      // exceptions, reaches the caller.
      disk.SetLastReadResult(res.SCSIResult());
    }
  }

  /**
   * Writes the buffer to the disk; errors are logged and kept as the
   * disk's last write result.
   *
   * @param devOffset byte offset on the device, sector aligned
   * @param byteBuffer data to write
   */
  @Override
  public void write(long devOffset, ByteBuffer byteBuffer) throws ReadOnlyException, IOException, IllegalArgumentException{
    if (byteBuffer == null) {
      throw new IllegalArgumentException("byteBuffer");
    }

    if (devOffset % 512L != 0 || byteBuffer.remaining() % 512 != 0) {
      throw new IllegalArgumentException("devOffset or byteBuffer.remaining() are not sectors aligned!");
    }

    final int bytesPerSector = getSectorSize();
    long lba = devOffset / bytesPerSector;
    int lbCount = byteBuffer.remaining() / bytesPerSector;
    if (byteBuffer.remaining() % bytesPerSector > 0) ++lbCount;

    SCSIResultWithData res = SCSIResultWithData.Create(SCSIResult.scsiError, 0);

    int deviceId = -1;

    try {
      ATAStatus status = ATAStatus.Create((byte)0,(byte)0);
      ATAResultWithData waitRes = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0);
      if (waitRes.IsTimeout()) {
          res = SetZeroDataResult(SCSIResult.scsiTimeout, 2, status);
        return;
      }

      int jniResult = 0;
      if (byteBuffer.remaining() <= 2 * 1048576) {//process buffers more than 2 Mb separately
        jniResult = disk.DoWriteSectors(byteBuffer.slice(), deviceId, disk.LBA48Supported(), lba, lbCount);
      } else {
        jniResult = IterateOverByteBuffer(byteBuffer, new IConsumeBuffer() {
          @Override
          public int Consume(ByteBuffer buffer, long startOffset) {
            return disk.DoWriteSectors(buffer, deviceId, disk.LBA48Supported(), (devOffset + startOffset)/bytesPerSector, buffer.remaining() / bytesPerSector);
          }
        });
      }

      // Unlike read, the write result is taken as a plain code: 0 is success, 2 is a timeout and
      // anything else is an error; status stays at zero bytes.
      if (jniResult == 0) {
        res = SCSIResultWithData.Create(SCSIResult.scsiOk, lbCount);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
      }
      else if (jniResult == 2) {
          res = SetZeroDataResult(SCSIResult.scsiTimeout, jniResult, status);
      }
      else {
          res = SetZeroDataResult(SCSIResult.scsiError, jniResult, status);
      }
    } catch (Exception e) {
      AtolaLogger.WriteError(e);
      res = new SCSIResultWithData(e);
    }
    finally {
      // The outcome, including caught exceptions, is only recorded on the disk; writes get no
      // abort or power check.
      disk.SetLastWriteResult(res.SCSIResult());
    }
  }

  @Override
  public void flush() throws IOException {
  }

  @Override
  public int getSectorSize() throws IOException {
    return 512;
  }

  @Override
  public long getSize() throws IOException {
    return disk.SectorCount() * 512L;
  }

  @Override
  public void close() throws IOException {
    disk.Close(disk.DeviceHandle());
  }

  @Override
  public boolean isClosed() {
    return disk.DeviceHandle() < 0;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
}
