package appdynamics.pb;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class EPType {
  private static Descriptors.FileDescriptor descriptor;
  static {
    String[] descriptorData = { 
      "\n\fEPType.proto\u0012\u0014appdynamics.pb.Agent*\u00c2\u0001\n\u000eEntryPointType\u0012\u000b\n\u0007PHP_WEB\u0010\0\u0012\u000b\n\u0007PHP_MVC\u0010\u0001\u0012\u000e\n\nPHP_DRUPAL\u0010\u0002\u0012\u0011\n\rPHP_WORDPRESS\u0010\u0003\u0012\u000b\n\u0007PHP_CLI\u0010\u0004\u0012\u0013\n\u000fPHP_WEB_SERVICE\u0010\u0005\u0012\u000e\n\nNODEJS_WEB\u0010\u0006\u0012\n\n\u0006NATIVE\u0010\u0007\u0012\u000e\n\nPYTHON_WEB\u0010\b\u0012\u0007\n\u0003WEB\u0010\t\u0012\f\n\bRUBY_WEB\u0010\n\u0012\u000e\n\nRUBY_RAILS\u0010\u000b*\u0082\u0001\n\rExitPointType\u0012\r\n\tEXIT_HTTP\u0010\0\u0012\u000b\n\u0007EXIT_DB\u0010\u0001\u0012\u000e\n\nEXIT_CACHE\u0010\u0002\u0012\u0011\n\rEXIT_RABBITMQ\u0010\u0003\u0012\u0013\n\u000fEXIT_WEBSERVICE\u0010\u0004\u0012\u000f\n\u000bEXIT_CUSTOM\u0010\u0005\u0012\f\n\bEXIT_JMS\u0010\u0006B\u0010\n\u000eappdynamics.pb" };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }
  private EPType() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
  }
  public enum EntryPointType
      implements ProtocolMessageEnum {
    PHP_WEB(0, 0),
    PHP_MVC(1, 1),
    PHP_DRUPAL(2, 2),
    PHP_WORDPRESS(3, 3),
    PHP_CLI(4, 4),
    PHP_WEB_SERVICE(5, 5),
    NODEJS_WEB(6, 6),
    NATIVE(7, 7),
    PYTHON_WEB(8, 8),
    WEB(9, 9),
    RUBY_WEB(10, 10),
    RUBY_RAILS(11, 11),
    ;
    
    public static final int PHP_WEB_VALUE = 0;
    public static final int PHP_MVC_VALUE = 1;
    public static final int PHP_DRUPAL_VALUE = 2;
    public static final int PHP_WORDPRESS_VALUE = 3;
    public static final int PHP_CLI_VALUE = 4;
    public static final int PHP_WEB_SERVICE_VALUE = 5;
    public static final int NODEJS_WEB_VALUE = 6;
    public static final int NATIVE_VALUE = 7;
    public static final int PYTHON_WEB_VALUE = 8;
    public static final int WEB_VALUE = 9;
    public static final int RUBY_WEB_VALUE = 10;
    public static final int RUBY_RAILS_VALUE = 11;
    
    
    public final int getNumber() { return value; }
    
    public static EntryPointType valueOf(int value) {
      switch (value) {
        case 0: return PHP_WEB;
        case 1: return PHP_MVC;
        case 2: return PHP_DRUPAL;
        case 3: return PHP_WORDPRESS;
        case 4: return PHP_CLI;
        case 5: return PHP_WEB_SERVICE;
        case 6: return NODEJS_WEB;
        case 7: return NATIVE;
        case 8: return PYTHON_WEB;
        case 9: return WEB;
        case 10: return RUBY_WEB;
        case 11: return RUBY_RAILS;
        default: return null;
      }
    }
    
    public static Internal.EnumLiteMap<EntryPointType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static Internal.EnumLiteMap<EntryPointType>
        internalValueMap =
          new Internal.EnumLiteMap<EntryPointType>() {
            public EntryPointType findValueByNumber(int number) {
              return EntryPointType.valueOf(number);
            }
          };
    
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return EPType.getDescriptor().getEnumTypes().get(0);
    }
    
    private static final EntryPointType[] VALUES = values();
    public static EntryPointType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }
    
    private final int index;
    private final int value;
    private EntryPointType(int index, int value) {
      this.index = index;
      this.value = value;
    }
  }
  public enum ExitPointType
      implements ProtocolMessageEnum {
    EXIT_HTTP(0, 0),
    EXIT_DB(1, 1),
    EXIT_CACHE(2, 2),
    EXIT_RABBITMQ(3, 3),
    EXIT_WEBSERVICE(4, 4),
    EXIT_CUSTOM(5, 5),
    EXIT_JMS(6, 6),
    ;
    
    public static final int EXIT_HTTP_VALUE = 0;
    public static final int EXIT_DB_VALUE = 1;
    public static final int EXIT_CACHE_VALUE = 2;
    public static final int EXIT_RABBITMQ_VALUE = 3;
    public static final int EXIT_WEBSERVICE_VALUE = 4;
    public static final int EXIT_CUSTOM_VALUE = 5;
    public static final int EXIT_JMS_VALUE = 6;


    public final int getNumber() { return value; }

    public static ExitPointType valueOf(int value) {
      switch (value) {
        case 0: return EXIT_HTTP;
        case 1: return EXIT_DB;
        case 2: return EXIT_CACHE;
        case 3: return EXIT_RABBITMQ;
        case 4: return EXIT_WEBSERVICE;
        case 5: return EXIT_CUSTOM;
        case 6: return EXIT_JMS;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<ExitPointType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static Internal.EnumLiteMap<ExitPointType>
        internalValueMap =
          new Internal.EnumLiteMap<ExitPointType>() {
            public ExitPointType findValueByNumber(int number) {
              return ExitPointType.valueOf(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return EPType.getDescriptor().getEnumTypes().get(1);
    }

    private static final ExitPointType[] VALUES = values();
    public static ExitPointType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    private final int index;
    private final int value;
    private ExitPointType(int index, int value) {
      this.index = index;
      this.value = value;
    }
  }
  
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
}
