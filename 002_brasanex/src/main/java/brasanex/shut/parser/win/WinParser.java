package brasanex.shut.parser.win;

public abstract class WinParser implements ParserI
{
    public WinParser(){
    }

    /**
     * parse
     *
     * @param buffer byte[]
     * @return true if the buffer has the expected size and was parsed
     */
    public boolean parse(final byte[] buffer)
    {
        int j, pos = 0;

        if(buffer.length != this.getSize()){
            return false;
        }
        int[] itemSize = this.getItemSizes();
        for (int i=0; i<itemSize.length; i++){
            int value = 0;
            // items are little-endian
            for (j = 0; j<itemSize[i]; j++){
                value += (buffer[pos++]&0xff) << (j*8);
            }
            this.setValue(i, value);
        }

        return true;
    }//end of parse

    public boolean toBoolean(final int value)
    {
        if(value == 1){
            return true;
        }

        return false;
    }
}//end of class WinParser
