/*
 * Stores map tile images on disk under Preferences.getCacheRoot() plus getCacheFolder(), with
 * directory and file names built from hex-encoded, XOR-scrambled coordinates. saveTile writes new
 * tiles, under the object's lock, to block files: a data file gathering the images of a 16 by 16
 * area and a matching .idx file holding each image's offset and size. readTile looks in the block
 * file first and falls back to a per-tile .cti file with a short header. Callers pass z_ (the
 * source's max zoom, from readTileByInfo and writeTile) alongside the tile zoom z.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.source.MapTileSource;
import sollerix.lib.settings.Preferences;
import sollerix.lib.util.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class TileCache
{
    final byte[] magic =
            new byte[]{
                    (byte)0xef, (byte)0x3e,(byte)0xe3,(byte)0xfe
            };

    final static String ctbExt = ".ctb";
    final static String ctiExt = ".cti";
    final static int scramble = 0xaaccbbaa;

    /**
     * Returns null when the directory is missing and CreateDir is false, or when creating it
     * fails.
     */
    private File fileInDir(String Path, String name, boolean CreateDir)
    {
        if (!ensureDir(Path+"/", CreateDir)) return null;
        return new File(Path,name);
    }

    /**
     * Makes two attempts, 10 ms apart, and returns null if both throw.
     */
    private RandomAccessFile openWithRetry(File fileHandle,String mode)
    {
        RandomAccessFile res = null;
        int cnt = 1;
        while (cnt<3)
        {
            try
            {
                res = new RandomAccessFile(fileHandle, mode);
                return res;
            }
            catch (Exception E)
            {
                try {Thread.sleep(10);} catch (InterruptedException e) {}
            }
            cnt++;
            res = null;
        }
        return res;
    }

    /**
     * Used only for .cti files, where x is not rounded down to a block.
     */
    private static String getDirPath(int z,int x)
    {
        return Preferences.getCacheRoot() + Preferences.getCacheFolder() + "/"+hex(z,2)+"/"+hex(x,3);
    }
    /**
     * Static and synchronized, so callers in this process check and create directories one at a
     * time.
     */
    public static synchronized boolean ensureDir(String DirPath,boolean UseSubfolder)
    {
        File fileHandle = new File(DirPath);
        // An existing directory is accepted whatever UseSubfolder is; a missing one is created
        // with its parents only when UseSubfolder is true.
        if (fileHandle.isDirectory()) return true;
        if (UseSubfolder)
            return fileHandle.mkdirs();
        else
            return false;
    }

    private static String ctiFileName(int z,int y)
    {
        return ""+hex(z,4)+hex(y,4)+ctiExt;
    }
    private static String blockDirPath(int z,int x)
    {
        // Rounds x down to its block start, e.g. 37 becomes 32, so 16 adjacent columns share one
        // directory.
        x=x-x%16;
        return Preferences.getCacheRoot() + Preferences.getCacheFolder() + "/"+hex(z,2)+"/"+hex(x,3);
    }

    private static String ctbFileName(int z,int y)
    {
        // Likewise rounds y down, e.g. 50 becomes 48, so one block file covers 16 rows.
        y=y-y%16;
        return ""+hex(z,4)+hex(y,4)+ctbExt;
    }

    // Always writes all four bytes of the value, each XORed with the matching byte of scramble; len is not used
    private static String hex(int data,int len)
    {
        String format="%02X%02X%02X%02X";
        byte[] src = new byte[4];
        // Bytes are taken from low to high, so the name starts with the least significant byte.
        src[0] = (byte) (data & 0xff);
        src[1] = (byte) ((data >> 8) & 0xff);
        src[2] = (byte) ((data >> 16) & 0xff);
        src[3] = (byte) ((data >> 24) & 0xff);
        for (int i=0;i<4;i++)
        {
            src[i]= (byte) (src[i] ^ ((scramble >> (i*8)) & 0xff));
        }
        return String.format(format, src[0],src[1],src[2],src[3]);
    }

    public ByteArrayInputStream readTile(int z_,int z,int x,int y)
    {
        ByteArrayInputStream res=null;
        // For z_ below 4, coordinates outside the bounds from DeviceInfo.getStampB to getStampE
        // for zoom z return null without touching disk.
        if(z_<4 && (x<DeviceInfo.getStampB(z) || x>DeviceInfo.getStampD(z) || y<DeviceInfo.getStampC(z) || y>DeviceInfo.getStampE(z))) return res;
        res=readFromCtb(z_,z,x,y);
        if (res==null)
        {
            res=readFromCti(z_,z,x,y);
        }
        return res;
    }

    /**
     * Fields zoomLevel, tileX and tileY of qt are passed as z, x and y.
     */
    public ByteArrayInputStream readTileByInfo(MapTileSource t,org.oscim.core.Tile qt)
    {
        return readTile(t.getMaxZoom(),qt.zoomLevel,qt.tileX,qt.tileY);
    }


    public boolean writeTile(MapTileSource t,org.oscim.core.Tile se,ByteArrayOutputStream bufferCti)
    {
        return saveTile(bufferCti.toByteArray(), t.getMaxZoom(), se.zoomLevel, se.tileX, se.tileY);
    }


    public boolean saveTile(byte[] data,int z_,int z,int x,int y)
    {
        // Null or empty data is never stored.
        if (data==null || data.length==0) return false;
        boolean res=false;
        synchronized (this)
        {
            // The index and data file share one block directory and base name; the directories are
            // created if needed.
            RandomAccessFile ctbIndex = openWithRetry(fileInDir(blockDirPath(z, x), ctbFileName(z_, y) + ".idx", true), "rw");
            RandomAccessFile ctb = openWithRetry(fileInDir(blockDirPath(z, x), ctbFileName(z_, y), true), "rw");
            if (ctbIndex==null || ctb==null) return false;
            int indexSize=0;
            try
            {
                indexSize = (int) ctbIndex.length();
                // New image data is appended, so its offset is the data file's current length.
                int ImageOffset=(int)ctb.length();
                // The index holds 16x16 entries of (offset, size) for the tiles of one block
                int indexOffset=(int)((x%16)*16+(y%16))*8;
                // For x=37 and y=50 the entry is 5*16+2 = 82, so its pair starts at byte 656 of
                // the index.
                int imageSize = data.length;
                // An index shorter than 256 entries of two 4-byte ints (2048 bytes) is written
                // whole from its start with only this tile's entry set, at offset 0; the other
                // entries stay zero, which readFromCtb rejects by their size.
                if (indexSize<16*16*2*4)
                {
                    for (int i=0;i<16*16;i++)
                    {
                        if (i==((x%16)*16+(y%16)))
                        {
                            ctbIndex.writeInt(0);
                            ctbIndex.writeInt(imageSize);
                        } else
                        {
                            ctbIndex.writeInt(0);
                            ctbIndex.writeInt(0);
                        }
                    }
                } else
                {
                    // Otherwise only this tile's 8-byte entry is overwritten to point at the
                    // appended image; older bytes for the same tile stay in the data file.
                    ctbIndex.seek(indexOffset);
                    ctbIndex.seek(indexOffset);
                    ctbIndex.writeInt(ImageOffset);
                    ctbIndex.writeInt(imageSize);
                }
                // Both files are synced to the device before the lock is released.
                ctbIndex.getFD().sync();
                ctbIndex.close();
                ctb.seek(ImageOffset);
                ctb.write(data, 0, data.length);
                ctb.getFD().sync();
                ctb.close();
                res=true;
            } catch (FileNotFoundException e) {
                res = false;
            } catch (IOException e) {
                res = false;
            } finally {
                // Closing again is harmless for files already closed above, and this also closes
                // them when a write throws.
                try { ctbIndex.close(); } catch (IOException e) { }
                try { ctb.close(); } catch (IOException e) { }
            }
        }
        return res;
    }

    public ByteArrayInputStream readFromCtb(int z_,int z,int x,int y)
    {
        // Negative coordinates are rejected before the % 16 arithmetic below.
        if ( x<0 || y<0) return null;
        ByteArrayInputStream res=null;
        RandomAccessFile ctbIndex = null;
        RandomAccessFile ctb = null;
        long dataLen;
        boolean success=false;
        try
        {
            // Directories are not created here, so a missing block directory yields null handles
            // and a miss.
            File fh1=fileInDir(blockDirPath(z,x), ctbFileName(z_,y)+".idx",false);
            File fh2=fileInDir(blockDirPath(z,x), ctbFileName(z_,y),false);
            if (fh1==null || fh2==null) success = false;
            else
            {
                ctbIndex = openWithRetry(fh1, "r");
                ctb = openWithRetry(fh2, "r");
                success = true;
            }
        } catch (Exception e) { success=false; }
        if (ctbIndex==null || ctb==null) success=false;
        if (success)
        {
            try
            {
                dataLen = ctb.length();
                if (ctbIndex.length()<16*16*2*4) System.out.print("invalid Index size");
                else
                {
                    ctbIndex.seek(((x%16)*16+(y%16))*8);
                    int imageOffset=ctbIndex.readInt();
                    int imageSize=ctbIndex.readInt();
                    // An entry is used only if it lies wholly inside the data file; zeroed entries
                    // fail the size check.
                    if (imageOffset<0 || imageSize<=0 || imageOffset+imageSize>dataLen) System.out.print("invalid position");
                    else
                    {
                        ctb.seek(imageOffset);
                        byte[] data = new byte[imageSize];
                        ctb.read(data);
                        res=new ByteArrayInputStream(data);
                    }
                }
            } catch (FileNotFoundException e) {} catch (IOException e) {}
        }
        try
        {
            // Both files are closed whether or not the read succeeded.
            if (ctb!=null) ctb.close();
            if (ctbIndex!=null) ctbIndex.close();
        } catch (IOException e) { }
        return  res;
    }


    public ByteArrayInputStream readFromCti(int z_,int z,int x,int y)
    {
        ByteArrayInputStream res=null;
        // .cti files sit in the directory for the exact column x, not in the block directory.
        File cti = new File(getDirPath(z,x), ctiFileName(z_, y));
        try
        {
            if (cti.exists())
            {
                InputStream stream=new FileInputStream(cti);
                // Skip the header bytes in front of the image data
                stream.skip(magic.length);
                ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
                int bufferSize = 16384;
                byte[] buffer = new byte[bufferSize];
                int len;
                while((len=stream.read(buffer,0,buffer.length)) != -1){outputStream.write(buffer, 0, len);}
                outputStream.flush();
                stream.close();
                // Everything after the header is returned as one in-memory stream; a missing file
                // gives null.
                res=new ByteArrayInputStream(outputStream.toByteArray());

            }
        }
        catch (FileNotFoundException e1) { e1.printStackTrace(); }
        catch (IOException e1) {e1.printStackTrace();}
        return res;
    }
}
