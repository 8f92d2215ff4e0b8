/*
 * ATADisk implements this itself and starts as its own factory. A factory set with
 * SetCommandFactory changes the commands that each ReadSectors, WriteSectors and
 * PlanReadingInCache call builds and runs.
 */
package ATADevices;

import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;

/**
 * Makes the commands a disk runs to read and write its sectors.
 */
public interface IReadWriteCommandFactory
{
	ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount);

	WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout);

	WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout);
}
