/*
 * Wraps a native object handle kept as a long and forwards anomaly reports to native code through
 * megaJNI, freeing the native object only when this wrapper owns it. AnomalyType maps two named
 * constants to the integer codes sent across that boundary.
 */
package nz.pribenia.sdk;

public class MegaFilenameAnomalyReporter {

  protected transient boolean swigCMemOwn;

  private transient long swigCPtr;

  protected MegaFilenameAnomalyReporter( long cPtr, boolean cMemoryOwn )
    {
      this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr( MegaFilenameAnomalyReporter obj )
    {
      // A null reporter maps to handle 0.
      return obj == null ? 0 : obj.swigCPtr;
  }

  public  void anomalyDetected( AnomalyType type, String localPath, String remotePath )
    {
      // A null type throws NullPointerException before any native call, because its code is read
      // first.
      megaJNI.MegaFilenameAnomalyReporter_anomalyDetected( this.swigCPtr, this, type.swigValue(), localPath, remotePath );
  }

  protected  synchronized void delete()
    {
    // Zeroing the handle makes repeated calls no-ops, so the native object is deleted at most
    // once. The synchronized modifier keeps an explicit call and finalization from racing.
    if ( this.swigCPtr != 0 )
    {
        if ( this.swigCMemOwn )
        {
        this.swigCMemOwn = false;
	      megaJNI.delete_MegaFilenameAnomalyReporter( this.swigCPtr );
      }
      
      this.swigCPtr = 0;
    }
  }

  @Override protected  void finalize()
    {
    // Frees owned native memory if delete was never called.
    this.delete();
  }

  public static final class AnomalyType
        {
    
    public final static AnomalyType ANOMALY_NAME_MISMATCH = new AnomalyType( "ANOMALY_NAME_MISMATCH", 0 ); 
    public final static AnomalyType ANOMALY_NAME_RESERVED = new AnomalyType( "ANOMALY_NAME_RESERVED", 1 ); 
    
        public final int swigValue()
    {
      return this.swigValue; 
    }
    
        @Override
    public String toString()
    {
        return this.swigName; 
    }
    
        public static AnomalyType swigToEnum( int swigValue )
            {
      // When codes equal array indices, lookup is direct: 1 returns ANOMALY_NAME_RESERVED. Other
      // codes use the scan, and an unknown code such as 5 throws.
      if ( ( swigValue < AnomalyType.swigValues.length ) && ( swigValue >= 0 ) 
                  && ( AnomalyType.swigValues[swigValue].swigValue == swigValue ) )
                  return AnomalyType.swigValues[swigValue];

      for ( int i = 0; i < AnomalyType.swigValues.length; i++ )
                      if ( AnomalyType.swigValues[i].swigValue == swigValue )
          return AnomalyType.swigValues[i];
      
            throw new IllegalArgumentException( "No enum " + AnomalyType.class + " with value " + swigValue ); 
    }

    
    private AnomalyType( String swigName )
    {
      this.swigName = swigName;
      this.swigValue = AnomalyType.swigNext++; 
    }

    
    private AnomalyType( String swigName, int swigValue )
                {
      this.swigName = swigName;
      this.swigValue = swigValue;
      // Later auto-numbered constants continue after this code, so code 1 sets swigNext to 2.
      AnomalyType.swigNext = swigValue + 1; 
                  }

    
    private AnomalyType( String swigName, AnomalyType swigEnum )
            {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      AnomalyType.swigNext = this.swigValue + 1; 
    }
    
    /**
     * The constants are declared above this array, so it never holds nulls.
     */
    private static AnomalyType[] swigValues = { ANOMALY_NAME_MISMATCH, ANOMALY_NAME_RESERVED }; 
    private static int swigNext = 0; 

    private final String swigName; 
    private final int swigValue; 
  }
  
}
