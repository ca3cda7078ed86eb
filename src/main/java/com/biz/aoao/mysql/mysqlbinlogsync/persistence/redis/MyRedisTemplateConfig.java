/*
 * Declares a Spring bean named strRedisTemplate, a RedisTemplate bound to the application's Redis
 * connection factory that writes its keys as plain strings.
 */
package com.biz.aoao.mysql.mysqlbinlogsync.persistence.redis;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class MyRedisTemplateConfig {

    @Bean(name = "strRedisTemplate")
    public RedisTemplate<Object, Object> strRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);

        //String 序列化
        RedisSerializer<String> stringRedisSerializer = new StringRedisSerializer();
        // Only keys get the string serializer; values and hash entries keep whatever default the
        // template applies, so they are not stored as plain text by this setting.
        redisTemplate.setKeySerializer(stringRedisSerializer);

        return redisTemplate;
    }
}
