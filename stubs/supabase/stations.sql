-- Stand-in data: a few made-up stations in three regions (one of them excluded by the app, one
-- station without coordinates), loaded after supabase/schema.sql.

insert into stations (id, name, network, address, region, city, latitude, longitude, fuels, opening_hours) values
('msk-1', 'Лукойл №101', 'Лукойл', 'Ленинский проспект, 70', 'Москва', 'Москва', 55.6921, 37.5479,
 '[{"kind":"ai92","availability":"available","price":54.9},{"kind":"ai95","availability":"limited","price":60.1},{"kind":"diesel","availability":"available","price":68.3}]', '24/7'),
('msk-2', 'Роснефть Варшавка', 'Роснефть', 'Варшавское шоссе, 118', 'Москва', 'Москва', 55.6203, 37.6159,
 '[{"kind":"ai92","availability":"unavailable","price":54.5},{"kind":"ai95","availability":"unavailable","price":59.8},{"kind":"gas","availability":"available","price":29.9}]', 'Mo-Fr 07:00-22:00; Sa-Su 08:00-21:00'),
('msk-3', 'Газпромнефть №45', 'Газпромнефть', 'Профсоюзная улица, 56', 'Москва', 'Москва', 55.6702, 37.5530,
 '[{"kind":"ai95","availability":"available","price":60.4},{"kind":"ai98","availability":"limited","price":67.2},{"kind":"ai100","availability":"unknown"}]', '24/7'),
('msk-4', 'Татнефть Алтуфьево', 'Татнефть', 'Алтуфьевское шоссе, 33', 'Москва', 'Москва', 55.8659, 37.5880,
 '[{"kind":"ai92","availability":"limited","price":54.7},{"kind":"diesel","availability":"unavailable","price":68.9}]', null),
('mo-1', 'Лукойл Одинцово', 'Лукойл', 'Можайское шоссе, 2', 'Московская область', 'Одинцово', 55.6781, 37.3102,
 '[{"kind":"ai92","availability":"available","price":55.2},{"kind":"ai95","availability":"available","price":60.6}]', '24/7'),
('mo-2', 'АЗС Северный путь', 'Северный путь', 'Дмитровское шоссе, 3', 'Московская область', 'Долгопрудный', 55.9386, 37.5144,
 '[{"kind":"ai95","availability":"unknown"},{"kind":"diesel","availability":"limited","price":67.5}]', 'Mo-Fr 07:00-22:00; Sa-Su 08:00-21:00'),
('mo-3', 'Роснефть Люберцы', 'Роснефть', 'Октябрьский проспект, 150', 'Московская область', 'Люберцы', null, null,
 '[{"kind":"ai92","availability":"available","price":54.8},{"kind":"ai95","availability":"limited","price":60.0}]', null),
('crimea-1', 'АТАН Симферополь', 'АТАН', 'улица Киевская, 150', 'Республика Крым', 'Симферополь', 44.9900, 34.1000,
 '[{"kind":"ai92","availability":"available","price":58.0}]', '24/7');
