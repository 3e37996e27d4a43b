package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icu.text.SimpleDateFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.mail.MessagingException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class FileFolderService {
	
	public String updateDependentArtifacts(String owner,int avar,String type,String rtype,String username) {
		try {
			AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("updateartifacts").toString(),rtype,username,type,String.valueOf(avar));
			if(DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).isActionUserPrivileged(owner, AppConfig.ACTION_MODIFY, "DASHBOARD")!=1)
				return "-4";
			List Physicalfile=DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getFilesForOwner(Arrays.asList(avar),owner);
			if(Physicalfile==null || Physicalfile.isEmpty())
				return "-2";
			String filer=AppConfig.REPOSITORYLOCATION_PATH+"/"+username+DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getAbsoluteFilePath(avar);
			if(Paths.get(filer).toFile().exists()) {
				String content=ConditionUtils.modifyContent(new String(Files.readAllBytes(Paths.get(filer))),type,owner,"UPLOAD",null,Paths.get(filer).getFileName().toString(),rtype,username);
				if(StringUtils.isNotBlank(content))
					if(StringUtils.startsWithAny(content, new String[] {"missing","invalid"}))
						return content;
					else {
						Files.write(Paths.get(filer), content.getBytes("utf-8"), StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
						AppLogger.audit(String.valueOf(avar),"FILE",AppLogger.AuditAction.UPDATE,owner,"File updated",null,null,rtype,username);
					}
				else
					return "-1";
			} else {
				AppLogger.log(0,2,FileFolderService.class,"File not found in Repository: path="+filer,null);
				return "-3";
			}
			return String.valueOf(avar);
		} catch (Exception ex) {
			AppLogger.log(0,2,FileFolderService.class,ex.getMessage(),ex);
		}
		return "-1";
	}
	
	public Map<String, Object> getFileProperties(String owner,int avar,String rtype,String username) {
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("getproperties").toString(),rtype,username,"FILE",String.valueOf(avar));		
		String filer=DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getAbsoluteFilePath(avar);
		if(StringUtils.isNotBlank(filer)) {
			if(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer).toFile().exists()) {
				try {
				BasicFileAttributes b=Files.readAttributes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer), BasicFileAttributes.class);
				Map<String,Object> map=new HashMap<>();
				map.put("creationTime", b.creationTime());
				map.put("lastAccessTime", b.lastAccessTime());
				map.put("lastModifiedTime", b.lastModifiedTime());
				map.put("isDirectory", b.isDirectory());
				map.put("isOther", b.isOther());
				map.put("isRegularFile", b.isRegularFile());
				map.put("isSymbolicLink", b.isSymbolicLink());
				map.put("size", b.size());
				return map;
				} catch (Exception ex) {
					AppLogger.log(0,2,FileFolderService.class,ex.getMessage(),ex);
				}
			}
			else
				AppLogger.log(0,2,FileFolderService.class,"File not found in Repository: path="+AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer,null);				
		}
		return null;
	}

	public List<Map<String,Object>> getLovMapById(int avar,String owner,String rtype,String username,String type) {
		if(type.equalsIgnoreCase("DATASETS"))
			AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("getlovmap").toString(),rtype,username,"DATASETS",String.valueOf(avar));
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getLovRowMapById(avar,owner);
	}
	
	public int deleteLovMapRow(Map<String,Object> map,String owner,String rtype,String username) {
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("deletelovmap").toString(),rtype,username,"DATASETS",map.get("ids").toString());
		return DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).deleteLovRowMap((List)map.get("ids"),owner);
	}

	public int generateEmbedLink(Map<String, Object> map) {
		return 0;
	}
	
	public String generateEbLink(Map<String, Object> linker,String owner,String rtype,String username) {
		try {
		EmbedBean b=new EmbedBean();
		linker.put("keyinfo", new AsymmetricCryptography().encryptEmbedUrlKey(linker.get("owner").toString()+"::"+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date())));
		if(!linker.get("validity").toString().equals("infinite")) {
			String[] patterns = {"yyyy-MM-dd HH:mm:ss","yyyy-MM-dd","HH:mm:ss","yyyy-MM-dd HH:mm:ss z","yyyy-MM-dd z","HH:mm:ss z"};
			DateConverter converter=new DateConverter();
			converter.setPatterns(patterns);
			ConvertUtils.register(converter,Date.class);
			BeanUtils.populate(b, linker);
			b.setValidity(ConditionUtils.parseDateInTimeZone("yyyy-MM-dd HH:mm:ss",username,linker.get("validity").toString()));
		} else {
			linker.remove("validity");
			BeanUtils.populate(b, linker);
		}
		if(DaoFactory.getEmbedDao(AppConfig.DATABASE,owner,rtype).insertEmbedLink(b,owner,rtype)>0)
			return b.getKeyinfo();
		} catch (Exception ex) {
			AppLogger.log(0,2,FileFolderService.class,ex.getMessage(),ex);
		}
		return null;
	}
	
	public Map<String, Object> getEbLink(String owner,String rtype,String username,String bid) {
			return DaoFactory.getEmbedDao(AppConfig.DATABASE,rtype,username).getEmbedLink(owner, bid);
	}

	public int updateEbLink(Map<String, Object> linker,String owner,String rtype,String username) {
		return DaoFactory.getEmbedDao(AppConfig.DATABASE,owner,rtype).updateEmbedLink(linker,owner,rtype,username);
	}

	public int uploadBaseImage(List<Map<String,Object>> json,String owner,String rtype,String username) {
		List<Map<String,Object>> rt=json.stream().map(m -> {
			try {
				m.get("src").toString();
				ByteArrayInputStream bis=new ByteArrayInputStream(Base64.decodeBase64(m.get("src").toString()));
				BufferedImage bImage=ImageIO.read(bis);
				bis.close();
				File dst=new File(AppConfig.REPOSITORYLOCATION_PATH+"/images/"+username+"/__annotation");
				if(!dst.exists())
					dst.mkdirs();
				ImageIO.write(bImage, m.get("fileType").toString(), resolveWithin(dst, m.get("fileName").toString()+"."+m.get("fileType").toString()));
			} catch (Exception e) {
				AppLogger.log(0,2,FileFolderService.class,e.getMessage(),e);
				return null;
			}
			return m;
		}).collect(Collectors.toList());
		if(rt!=null)
			return 1;
		return -1;
	}

	public int uploadProfilePic(Map<String,Object> m,String owner,String rtype,String username) {
		try {
			m.get("src").toString();
			ByteArrayInputStream bis=new ByteArrayInputStream(Base64.decodeBase64(m.get("src").toString()));
			BufferedImage bImage=ImageIO.read(bis);
			bis.close();
			File dst=new File(AppConfig.REPOSITORYLOCATION_PATH+"/images/"+username+"/__"+owner);
			if(!dst.exists())
				dst.mkdirs();
			ImageIO.write(bImage,m.get("fileType").toString(), resolveWithin(dst, owner+"."+m.get("fileType").toString()));
		} catch (Exception e) {
			AppLogger.log(0,2,FileFolderService.class,e.getMessage(),e);
			return 0;
		}
		return 1;
	}

	private static File resolveWithin(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base))
			throw new IOException("Invalid file name: " + name);
		return target;
	}

	public Map<String,Object> getIpybn(int dashboardId,String owner,String rtype,String username) {
		try {
		AppLogger.logUserAction(owner,AppConfig.USER_LOGS_MSG.getProperty("dashboard").toString(),rtype,username,"DASHBOARD",String.valueOf(dashboardId));
		if(!ConditionUtils.isArtifactLinked(dashboardId, dashboardId, owner, rtype,username))
			return null;
		String filer=DaoFactory.getFileFolderDao(AppConfig.DATABASE,rtype,username).getAbsoluteFilePath(dashboardId);
		if(StringUtils.isNotBlank(filer)) {
			String fpath=AppConfig.REPOSITORYLOCATION_PATH+"/"+username+filer;
			if(Paths.get(fpath).toFile().exists())
					return new ObjectMapper().readValue(Files.readAllBytes(Paths.get(fpath)),new TypeReference<Map<String,Object>>(){});
			else {
				AppLogger.log(0,2,FileFolderService.class,"File not found in Repository: path="+fpath,null);
			}
		}
		}
		catch(IOException e) {
			AppLogger.log(0,2,FileFolderService.class,"",e);
		}
		return null;
	}
	
	public int updateSessionExt() {
		return 1;
	}

	public int sendEmail(Map<String, Object> m,String owner,String rtype,String username) {
		try {
		MailSender ms=new MailSender();
		if(!((List)m.get("attachment")).isEmpty())
		{
			return 0;
		} else {
			ms.sendMail(m.get("subject").toString(), m.get("content").toString(), (List)m.get("to"),(List)m.get("cc"),(List)m.get("bcc"));
		}
		return 1;
		} catch (UnsupportedEncodingException | MessagingException ue) {
			AppLogger.log(0,2,FileFolderService.class,"",ue);
		}
		return 0;
	}

	public List<Map<String, Object>> getPrivilegebyId(String uid, String id, String type,String ltxn,String rtype,String username) {
		return DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).getPrivileges(id, type, uid);
	}
	
	public int savePrivilege(List<Map<String, Object>> maps,String owner,String rtype,String username) {
		return DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).savePrivileges(maps);
	}

	public int[] updatePrivilegeById(List<WidgetPrivilegeBean> list,String ownere, String rtype, String username) {
		if (list.size() > 0) {
			WidgetPrivilegeBean bean = list.get(0);
			// clear the widget's existing privileges before inserting the new ones
			DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).deletePrivileges(bean.getDashboard_id(), bean.getWidget_id());
			return DaoFactory.getWidgetPrivilegeDao(AppConfig.DATABASE,rtype,username).insertPrivileges(list);
		}
		return null;
	}

}
